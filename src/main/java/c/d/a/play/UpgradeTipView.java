/*
 * A tip panel for an upgrade with cancel and upgrade labels, inflated from upgrade_tip_layout and
 * hidden at first. setButtonFocused styles one label as highlighted or normal, and reset returns
 * both labels, upgradeFocused and upgradeEvent to their starting state.
 */
package c.d.a.play;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.norlavex.coupon.R;
import com.norlavex.coupon.dao.DaoStruct;

public class UpgradeTipView extends RelativeLayout {

  public TextView cancelButton = null;
  public TextView upgradeButton = null;
  public TextView tipMessage = null;

  /**
   * Which label holds focus, true for the upgrade label; reset sets it back to true.
   */
  public boolean upgradeFocused = true;
  /**
   * reset clears it back to null.
   */
  public DaoStruct.UpgradeEvent upgradeEvent = null;


  /**
   * A highlighted label gets the primary colour on the highlight background; any other label gets
   * white text on the normal background.
   */
  public final void setButtonFocused(TextView label, boolean highlight){
    int color = getResources().getColor(R.color.white);
    int background_res = R.drawable.icon_bg_normal;
    if(highlight){
      color = getResources().getColor(R.color.colorPrimary);
      background_res = R.drawable.icon_bg_highlight;
    }
    label.setBackgroundResource(background_res);
    label.setTextColor(color);

  }

  public UpgradeTipView(@NonNull Context context) {
    super(context);
    LayoutInflater.from(getContext()).inflate(R.layout.upgrade_tip_layout, this, true);

    // Starts hidden. isShowing reads only the visibility, not upgradeFocused.
    this.setVisibility(View.INVISIBLE);

    cancelButton = findViewById(R.id.upgrade_title);
    upgradeButton = findViewById(R.id.upgrade_action);

    tipMessage = findViewById(R.id.upgrade_message);
  }

  /**
   * Restores the initial fields and hides the view, with the upgrade button focused and the
   * cancel button not.
   */
  public void reset(){
    upgradeFocused = true;
    upgradeEvent = null;

    setButtonFocused(upgradeButton,true);
    setButtonFocused(cancelButton,false);
    this.setVisibility(View.INVISIBLE);
  }

  public boolean isShowing(){
    return this.getVisibility() == View.VISIBLE;
  }
}
