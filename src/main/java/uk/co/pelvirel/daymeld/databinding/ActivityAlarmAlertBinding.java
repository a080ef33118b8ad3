/*
 * Gives typed access to the alarm alert screen: headline, kicker, meta and body texts, the snooze
 * title and snooze grid, and the done and open-app buttons. Either inflate overload builds the
 * view tree and hands it to bind. bind finds each required child by ID, casts the root to
 * ScrollView and then calls the private constructor. A layout missing any of these IDs fails
 * inside bind, so once a binding exists none of its fields are null.
 */
package uk.co.pelvirel.daymeld.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import uk.co.pelvirel.daymeld.R;

public final class ActivityAlarmAlertBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView alarmBody;

  @NonNull
  public final MaterialButton alarmDoneButton;

  @NonNull
  public final TextView alarmHeadline;

  @NonNull
  public final TextView alarmKicker;

  @NonNull
  public final TextView alarmMeta;

  @NonNull
  public final MaterialButton alarmOpenAppButton;

  @NonNull
  public final GridLayout alarmSnoozeGrid;

  @NonNull
  public final TextView alarmSnoozeTitle;

  /**
   * Reached only from bind, after every lookup has succeeded.
   */
  private ActivityAlarmAlertBinding(@NonNull ScrollView rootView, @NonNull TextView alarmBody,
      @NonNull MaterialButton alarmDoneButton, @NonNull TextView alarmHeadline,
      @NonNull TextView alarmKicker, @NonNull TextView alarmMeta,
      @NonNull MaterialButton alarmOpenAppButton, @NonNull GridLayout alarmSnoozeGrid,
      @NonNull TextView alarmSnoozeTitle) {
    this.rootView = rootView;
    this.alarmBody = alarmBody;
    this.alarmDoneButton = alarmDoneButton;
    this.alarmHeadline = alarmHeadline;
    this.alarmKicker = alarmKicker;
    this.alarmMeta = alarmMeta;
    this.alarmOpenAppButton = alarmOpenAppButton;
    this.alarmSnoozeGrid = alarmSnoozeGrid;
    this.alarmSnoozeTitle = alarmSnoozeTitle;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAlarmAlertBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root gets no layout params from a container and is left detached, so the
    // caller must attach getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAlarmAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params from it. Attaching is
    // always done by the explicit addView below. When attachToParent is true, parent must be
    // non-null, because addView is called on it directly.
    View root = inflater.inflate(R.layout.activity_alarm_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAlarmAlertBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step sets id before searching, so a break leaves id holding the ID that was not found.
    // Lookups run in a fixed order, and the first missing view ends the search.
    missingId: {
      id = R.id.alarmBody;
      TextView alarmBody = ViewBindings.findChildViewById(rootView, id);
      if (alarmBody == null) {
        break missingId;
      }

      id = R.id.alarmDoneButton;
      MaterialButton alarmDoneButton = ViewBindings.findChildViewById(rootView, id);
      if (alarmDoneButton == null) {
        break missingId;
      }

      id = R.id.alarmHeadline;
      TextView alarmHeadline = ViewBindings.findChildViewById(rootView, id);
      if (alarmHeadline == null) {
        break missingId;
      }

      id = R.id.alarmKicker;
      TextView alarmKicker = ViewBindings.findChildViewById(rootView, id);
      if (alarmKicker == null) {
        break missingId;
      }

      id = R.id.alarmMeta;
      TextView alarmMeta = ViewBindings.findChildViewById(rootView, id);
      if (alarmMeta == null) {
        break missingId;
      }

      id = R.id.alarmOpenAppButton;
      MaterialButton alarmOpenAppButton = ViewBindings.findChildViewById(rootView, id);
      if (alarmOpenAppButton == null) {
        break missingId;
      }

      id = R.id.alarmSnoozeGrid;
      GridLayout alarmSnoozeGrid = ViewBindings.findChildViewById(rootView, id);
      if (alarmSnoozeGrid == null) {
        break missingId;
      }

      id = R.id.alarmSnoozeTitle;
      TextView alarmSnoozeTitle = ViewBindings.findChildViewById(rootView, id);
      if (alarmSnoozeTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the view passed to bind is not a ScrollView, for example a
      // view from another layout.
      return new ActivityAlarmAlertBinding((ScrollView) rootView, alarmBody, alarmDoneButton,
          alarmHeadline, alarmKicker, alarmMeta, alarmOpenAppButton, alarmSnoozeGrid,
          alarmSnoozeTitle);
    }
    // Example: if only alarmMeta is absent, id equals R.id.alarmMeta and the message ends with
    // "<package>:id/alarmMeta".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
