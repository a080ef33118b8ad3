/*
 * Gives typed access to one origin grant card: a MaterialCardView root holding the origin text,
 * the grants text and a revoke button. Either inflate overload builds a card and hands it to bind.
 * bind looks up the three child IDs in order and casts the root to MaterialCardView. A card
 * missing any of these IDs fails with a NullPointerException naming the first one absent.
 */
package uk.co.pelvirel.daymeld.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import uk.co.pelvirel.daymeld.R;

public final class ItemOriginGrantBinding implements ViewBinding {
  /**
   * Exposed through getRoot typed as MaterialCardView.
   */
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView grantsText;

  @NonNull
  public final TextView originText;

  @NonNull
  public final MaterialButton revokeButton;

  private ItemOriginGrantBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView grantsText, @NonNull TextView originText,
      @NonNull MaterialButton revokeButton) {
    this.rootView = rootView;
    this.grantsText = grantsText;
    this.originText = originText;
    this.revokeButton = revokeButton;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemOriginGrantBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemOriginGrantBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent lets the card take layout params from it while staying detached. It is
    // added only when attachToParent is true, and in that case the parent must be non-null.
    View root = inflater.inflate(R.layout.item_origin_grant, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemOriginGrantBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup sets id first, so a break leaves id naming the missing view.
    missingId: {
      id = R.id.grantsText;
      TextView grantsText = ViewBindings.findChildViewById(rootView, id);
      if (grantsText == null) {
        break missingId;
      }

      id = R.id.originText;
      TextView originText = ViewBindings.findChildViewById(rootView, id);
      if (originText == null) {
        break missingId;
      }

      id = R.id.revokeButton;
      MaterialButton revokeButton = ViewBindings.findChildViewById(rootView, id);
      if (revokeButton == null) {
        break missingId;
      }

      // Throws ClassCastException if the root is not a MaterialCardView.
      return new ItemOriginGrantBinding((MaterialCardView) rootView, grantsText, originText,
          revokeButton);
    }
    // Example: a card lacking revokeButton yields the message "Missing required view with ID:
    // <package>:id/revokeButton".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
