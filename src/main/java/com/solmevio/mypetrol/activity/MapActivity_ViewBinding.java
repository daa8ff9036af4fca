/*
 * Looks up eight of MapActivity's views by id in the given root view and assigns them to its
 * fields. They are text fields for the nearest place and the three fuel prices, a like image, the
 * network bar, and two control layouts for the selected and not-selected marker states. Each
 * lookup is required, so a missing id or wrong type fails at construction, and unbind nulls every
 * field and clears the target.
 */
package com.solmevio.mypetrol.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.solmevio.mypetrol.R;

public class MapActivity_ViewBinding implements Unbinder {
  private MapActivity target;

  @UiThread
  public MapActivity_ViewBinding(MapActivity target, View source) {
    this.target = target;

    target.nearestText = Utils.findRequiredViewAsType(source, R.id.mapActivity_txt_nearest, "field 'nearestText'", TextView.class);
    target.ron95Text = Utils.findRequiredViewAsType(source, R.id.mapActivity_txt_ron95, "field 'ron95Text'", TextView.class);
    target.ron97Text = Utils.findRequiredViewAsType(source, R.id.mapActivity_txt_ron97, "field 'ron97Text'", TextView.class);
    target.dieselText = Utils.findRequiredViewAsType(source, R.id.mapActivity_txt_diesel, "field 'dieselText'", TextView.class);
    target.controlMarkerSelectedLayout = Utils.findRequiredView(source, R.id.mapActivity_layout_control_marker_selected, "field 'controlMarkerSelectedLayout'");
    target.likeImage = Utils.findRequiredViewAsType(source, R.id.mapActivity_img_like, "field 'likeImage'", ImageView.class);
    target.networkBarLayout = Utils.findRequiredView(source, R.id.overlay_networkBar, "field 'networkBarLayout'");
    target.controlMarkerNoSelectedLayout = Utils.findRequiredView(source, R.id.mapActivity_layout_control_marker_not_selected, "field 'controlMarkerNoSelectedLayout'");
  }

  /**
   * Calling unbind twice throws IllegalStateException, since target is null after the first call.
   */
  @Override
  @CallSuper
  public void unbind() {
    MapActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.nearestText = null;
    target.ron95Text = null;
    target.ron97Text = null;
    target.dieselText = null;
    target.controlMarkerSelectedLayout = null;
    target.likeImage = null;
    target.networkBarLayout = null;
    target.controlMarkerNoSelectedLayout = null;
  }
}
