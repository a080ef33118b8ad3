/*
 * Gives typed access to the update progress layout: a LinearLayout root holding a title, a
 * message, a detail text and a LinearProgressIndicator. inflate builds the tree and bind resolves
 * the four IDs in order, then casts the root to LinearLayout. A missing ID stops bind with a
 * NullPointerException naming it. The updateProgressBar and updateProgressDetail names also appear
 * in the main screen binding; R assigns one constant per ID name, and each bind searches only the
 * view it is given, so the two bindings do not mix views.
 */
package uk.co.pelvirel.daymeld.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import uk.co.pelvirel.daymeld.R;

public final class DialogUpdateProgressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearProgressIndicator updateProgressBar;

  @NonNull
  public final TextView updateProgressDetail;

  @NonNull
  public final TextView updateProgressMessage;

  @NonNull
  public final TextView updateProgressTitle;

  private DialogUpdateProgressBinding(@NonNull LinearLayout rootView,
      @NonNull LinearProgressIndicator updateProgressBar,
      @NonNull TextView updateProgressDetail, @NonNull TextView updateProgressMessage,
      @NonNull TextView updateProgressTitle) {
    this.rootView = rootView;
    this.updateProgressBar = updateProgressBar;
    this.updateProgressDetail = updateProgressDetail;
    this.updateProgressMessage = updateProgressMessage;
    this.updateProgressTitle = updateProgressTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogUpdateProgressBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives a detached root, which the caller must attach wherever the dialog content is shown.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogUpdateProgressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout params. When attachToParent is true the parent must be
    // non-null, because addView is called on it directly.
    View root = inflater.inflate(R.layout.dialog_update_progress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogUpdateProgressBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id tracks the current lookup, so after a break it identifies the missing view.
    missingId: {
      id = R.id.updateProgressBar;
      LinearProgressIndicator updateProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (updateProgressBar == null) {
        break missingId;
      }

      id = R.id.updateProgressDetail;
      TextView updateProgressDetail = ViewBindings.findChildViewById(rootView, id);
      if (updateProgressDetail == null) {
        break missingId;
      }

      id = R.id.updateProgressMessage;
      TextView updateProgressMessage = ViewBindings.findChildViewById(rootView, id);
      if (updateProgressMessage == null) {
        break missingId;
      }

      id = R.id.updateProgressTitle;
      TextView updateProgressTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateProgressTitle == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a LinearLayout.
      return new DialogUpdateProgressBinding((LinearLayout) rootView, updateProgressBar,
          updateProgressDetail, updateProgressMessage, updateProgressTitle);
    }
    // Example: if only updateProgressMessage is absent, the message ends with
    // "<package>:id/updateProgressMessage".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
