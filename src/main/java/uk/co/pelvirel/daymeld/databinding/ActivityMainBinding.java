/*
 * Gives typed access to every view of the main screen. These are the WebView with its content and
 * custom-view containers, the page progress bar, the loading and error overlays with a retry
 * button, a grant dialog with allow and deny buttons and a remember checkbox, and an update dialog
 * with download, later and open-downloads buttons, a progress bar, a detail text, a secondary
 * actions row and a touch shield. The inflate overloads pass the tree to bind, which resolves 26
 * child IDs in a fixed order and stops with a NullPointerException at the first one missing. The
 * binding is built only when all 26 are found, so its fields are never null.
 */
package uk.co.pelvirel.daymeld.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.progressindicator.LinearProgressIndicator;

import uk.co.pelvirel.daymeld.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FrameLayout contentContainer;

  @NonNull
  public final FrameLayout customViewContainer;

  @NonNull
  public final LinearLayout errorOverlay;

  @NonNull
  public final TextView errorSubtitle;

  @NonNull
  public final TextView errorTitle;

  @NonNull
  public final MaterialButton grantAllowButton;

  @NonNull
  public final MaterialButton grantDenyButton;

  @NonNull
  public final TextView grantDialogMessage;

  @NonNull
  public final FrameLayout grantDialogOverlay;

  @NonNull
  public final TextView grantDialogTitle;

  @NonNull
  public final MaterialCheckBox grantRememberChoice;

  @NonNull
  public final LinearLayout loadingOverlay;

  @NonNull
  public final TextView loadingSubtitle;

  @NonNull
  public final LinearProgressIndicator pageProgress;

  @NonNull
  public final MaterialButton retryButton;

  /**
   * Same instance as rootView and getRoot(), so a change made through either reference is visible
   * through the other.
   */
  @NonNull
  public final CoordinatorLayout root;

  @NonNull
  public final TextView updateDialogMessage;

  @NonNull
  public final FrameLayout updateDialogOverlay;

  @NonNull
  public final TextView updateDialogTitle;

  @NonNull
  public final MaterialButton updateDownloadButton;

  @NonNull
  public final MaterialButton updateLaterButton;

  @NonNull
  public final MaterialButton updateOpenDownloadsButton;

  @NonNull
  public final LinearProgressIndicator updateProgressBar;

  @NonNull
  public final TextView updateProgressDetail;

  @NonNull
  public final LinearLayout updateSecondaryActionsRow;

  /**
   * Typed as plain View, so the lookup in bind accepts a view of any class with this ID, and only
   * View methods are reachable without a cast.
   */
  @NonNull
  public final View updateTouchShield;

  /**
   * Looked up last in bind, so a missing WebView is reported only after all other IDs have been
   * found.
   */
  @NonNull
  public final WebView webView;

  /**
   * Reached only from bind, which passes the arguments in parameter order. Many parameters share a
   * type (TextView, MaterialButton, FrameLayout), so swapping two of them would still compile but
   * would wire fields to the wrong views.
   */
  private ActivityMainBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FrameLayout contentContainer, @NonNull FrameLayout customViewContainer,
      @NonNull LinearLayout errorOverlay, @NonNull TextView errorSubtitle,
      @NonNull TextView errorTitle, @NonNull MaterialButton grantAllowButton,
      @NonNull MaterialButton grantDenyButton, @NonNull TextView grantDialogMessage,
      @NonNull FrameLayout grantDialogOverlay, @NonNull TextView grantDialogTitle,
      @NonNull MaterialCheckBox grantRememberChoice, @NonNull LinearLayout loadingOverlay,
      @NonNull TextView loadingSubtitle, @NonNull LinearProgressIndicator pageProgress,
      @NonNull MaterialButton retryButton, @NonNull CoordinatorLayout root,
      @NonNull TextView updateDialogMessage, @NonNull FrameLayout updateDialogOverlay,
      @NonNull TextView updateDialogTitle, @NonNull MaterialButton updateDownloadButton,
      @NonNull MaterialButton updateLaterButton,
      @NonNull MaterialButton updateOpenDownloadsButton,
      @NonNull LinearProgressIndicator updateProgressBar,
      @NonNull TextView updateProgressDetail,
      @NonNull LinearLayout updateSecondaryActionsRow, @NonNull View updateTouchShield,
      @NonNull WebView webView) {
    this.rootView = rootView;
    this.contentContainer = contentContainer;
    this.customViewContainer = customViewContainer;
    this.errorOverlay = errorOverlay;
    this.errorSubtitle = errorSubtitle;
    this.errorTitle = errorTitle;
    this.grantAllowButton = grantAllowButton;
    this.grantDenyButton = grantDenyButton;
    this.grantDialogMessage = grantDialogMessage;
    this.grantDialogOverlay = grantDialogOverlay;
    this.grantDialogTitle = grantDialogTitle;
    this.grantRememberChoice = grantRememberChoice;
    this.loadingOverlay = loadingOverlay;
    this.loadingSubtitle = loadingSubtitle;
    this.pageProgress = pageProgress;
    this.retryButton = retryButton;
    this.root = root;
    this.updateDialogMessage = updateDialogMessage;
    this.updateDialogOverlay = updateDialogOverlay;
    this.updateDialogTitle = updateDialogTitle;
    this.updateDownloadButton = updateDownloadButton;
    this.updateLaterButton = updateLaterButton;
    this.updateOpenDownloadsButton = updateOpenDownloadsButton;
    this.updateProgressBar = updateProgressBar;
    this.updateProgressDetail = updateProgressDetail;
    this.updateSecondaryActionsRow = updateSecondaryActionsRow;
    this.updateTouchShield = updateTouchShield;
    this.webView = webView;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    // Returns rootView typed as CoordinatorLayout, the same object as the root field.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent and false give a detached root, which the caller must attach, for example as
    // the content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build layout params. Attaching happens solely in the addView
    // below, which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before each lookup, so when a break exits the block it names the view that
    // was missing.
    missingId: {
      id = R.id.contentContainer;
      FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.customViewContainer;
      FrameLayout customViewContainer = ViewBindings.findChildViewById(rootView, id);
      if (customViewContainer == null) {
        break missingId;
      }

      id = R.id.errorOverlay;
      LinearLayout errorOverlay = ViewBindings.findChildViewById(rootView, id);
      if (errorOverlay == null) {
        break missingId;
      }

      id = R.id.errorSubtitle;
      TextView errorSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (errorSubtitle == null) {
        break missingId;
      }

      id = R.id.errorTitle;
      TextView errorTitle = ViewBindings.findChildViewById(rootView, id);
      if (errorTitle == null) {
        break missingId;
      }

      id = R.id.grantAllowButton;
      MaterialButton grantAllowButton = ViewBindings.findChildViewById(rootView, id);
      if (grantAllowButton == null) {
        break missingId;
      }

      id = R.id.grantDenyButton;
      MaterialButton grantDenyButton = ViewBindings.findChildViewById(rootView, id);
      if (grantDenyButton == null) {
        break missingId;
      }

      id = R.id.grantDialogMessage;
      TextView grantDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (grantDialogMessage == null) {
        break missingId;
      }

      id = R.id.grantDialogOverlay;
      FrameLayout grantDialogOverlay = ViewBindings.findChildViewById(rootView, id);
      if (grantDialogOverlay == null) {
        break missingId;
      }

      id = R.id.grantDialogTitle;
      TextView grantDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (grantDialogTitle == null) {
        break missingId;
      }

      id = R.id.grantRememberChoice;
      MaterialCheckBox grantRememberChoice = ViewBindings.findChildViewById(rootView, id);
      if (grantRememberChoice == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      LinearLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.loadingSubtitle;
      TextView loadingSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (loadingSubtitle == null) {
        break missingId;
      }

      id = R.id.pageProgress;
      LinearProgressIndicator pageProgress = ViewBindings.findChildViewById(rootView, id);
      if (pageProgress == null) {
        break missingId;
      }

      id = R.id.retryButton;
      MaterialButton retryButton = ViewBindings.findChildViewById(rootView, id);
      if (retryButton == null) {
        break missingId;
      }

      // The cast runs after the first fifteen lookups and before the update-dialog lookups. A root
      // that is not a CoordinatorLayout therefore throws ClassCastException, unless one of those
      // fifteen IDs was already missing and ended the block with a NullPointerException.
      CoordinatorLayout root = (CoordinatorLayout) rootView;

      id = R.id.updateDialogMessage;
      TextView updateDialogMessage = ViewBindings.findChildViewById(rootView, id);
      if (updateDialogMessage == null) {
        break missingId;
      }

      id = R.id.updateDialogOverlay;
      FrameLayout updateDialogOverlay = ViewBindings.findChildViewById(rootView, id);
      if (updateDialogOverlay == null) {
        break missingId;
      }

      id = R.id.updateDialogTitle;
      TextView updateDialogTitle = ViewBindings.findChildViewById(rootView, id);
      if (updateDialogTitle == null) {
        break missingId;
      }

      id = R.id.updateDownloadButton;
      MaterialButton updateDownloadButton = ViewBindings.findChildViewById(rootView, id);
      if (updateDownloadButton == null) {
        break missingId;
      }

      id = R.id.updateLaterButton;
      MaterialButton updateLaterButton = ViewBindings.findChildViewById(rootView, id);
      if (updateLaterButton == null) {
        break missingId;
      }

      id = R.id.updateOpenDownloadsButton;
      MaterialButton updateOpenDownloadsButton = ViewBindings.findChildViewById(rootView, id);
      if (updateOpenDownloadsButton == null) {
        break missingId;
      }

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

      id = R.id.updateSecondaryActionsRow;
      LinearLayout updateSecondaryActionsRow = ViewBindings.findChildViewById(rootView, id);
      if (updateSecondaryActionsRow == null) {
        break missingId;
      }

      id = R.id.updateTouchShield;
      View updateTouchShield = ViewBindings.findChildViewById(rootView, id);
      if (updateTouchShield == null) {
        break missingId;
      }

      id = R.id.webView;
      WebView webView = ViewBindings.findChildViewById(rootView, id);
      if (webView == null) {
        break missingId;
      }

      // rootView is cast again here and passed alongside root, so both constructor arguments carry
      // the same view.
      return new ActivityMainBinding((CoordinatorLayout) rootView, contentContainer,
          customViewContainer, errorOverlay, errorSubtitle, errorTitle, grantAllowButton,
          grantDenyButton, grantDialogMessage, grantDialogOverlay, grantDialogTitle,
          grantRememberChoice, loadingOverlay, loadingSubtitle, pageProgress, retryButton, root,
          updateDialogMessage, updateDialogOverlay, updateDialogTitle, updateDownloadButton,
          updateLaterButton, updateOpenDownloadsButton, updateProgressBar, updateProgressDetail,
          updateSecondaryActionsRow, updateTouchShield, webView);
    }
    // Example: if grantDenyButton is the first ID missing, id equals R.id.grantDenyButton.
    // getResourceName then gives "<package>:id/grantDenyButton", which is appended to the message
    // below.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
