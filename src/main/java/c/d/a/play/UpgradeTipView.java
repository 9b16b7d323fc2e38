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

  public TextView tipTitle = null;
  public TextView tipAction = null;
  public TextView tipMessage = null;

  public boolean tipShown = true;
  public DaoStruct.UpgradeEvent upgradeEvent = null;


  /**
   * Highlighted labels get the primary colour and the highlight background. Other labels get white
   * text on the normal background.
   */
  public final void styleLabel(TextView label, boolean highlight){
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

    // Starts hidden. isShowing reads only the visibility, not tipShown.
    this.setVisibility(View.INVISIBLE);

    tipTitle = findViewById(R.id.upgrade_title);
    tipAction = findViewById(R.id.upgrade_action);

    tipMessage = findViewById(R.id.upgrade_message);
  }

  /**
   * Restores the initial fields and hides the view, with the action label highlighted and the
   * title label in normal style.
   */
  public void reset(){
    tipShown = true;
    upgradeEvent = null;

    styleLabel(tipAction,true);
    styleLabel(tipTitle,false);
    this.setVisibility(View.INVISIBLE);
  }

  public boolean isShowing(){
    return this.getVisibility() == View.VISIBLE;
  }
}
