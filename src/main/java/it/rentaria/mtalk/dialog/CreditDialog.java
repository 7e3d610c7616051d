/*
 * Shows a credit summary dialog over an ActivityProvisionedBase. The bonus, flat and credit rows
 * come from the layout. One extra row is inflated for each landline whose primary number is a
 * smart-number type, and these rows are inserted right after the flat row. A row is hidden when
 * its BalanceDetail is null. The single action button asks the activity to buy credit and then
 * closes the dialog. Dismissing or cancelling drops the activity reference.
 */
package it.rentaria.mtalk.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityProvisionedBase;
import it.rentaria.mtalk.bean.BalanceDetail;
import it.rentaria.mtalk.bean.BalanceInfo;
import it.rentaria.mtalk.bean.Landline;
import it.rentaria.mtalk.bean.MtalkInfo;
import it.rentaria.mtalk.bean.UserInfo;
import it.rentaria.mtalk.protocol.ProfileHandler;

import java.util.ArrayList;
import java.util.List;

public class CreditDialog  extends Dialog implements View.OnClickListener
{
	/**
	 * Set to null by the dismiss and cancel listeners, so it is usable only while the dialog is
	 * open.
	 */
	private ActivityProvisionedBase mActivity;
	
    public CreditDialog(ActivityProvisionedBase activity, BalanceInfo balanceInfo, DialogInterface.OnDismissListener listener)
    {
    	super(activity, R.style.AppTheme_Dialog_Light);

    	mActivity=activity;
    	
    	setLayout(balanceInfo, listener);
    }
    
    private void setLayout(BalanceInfo balanceInfo, DialogInterface.OnDismissListener listener)
    {
		Typeface tfRegular=FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR, mActivity);
		Typeface tfMedium=FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_MEDIUM, mActivity);

		View view=View.inflate(mActivity, R.layout.credit_dialog, null);
		setContentView(view);
		
		ViewGroup.LayoutParams lp = view.getLayoutParams();
		CommonUtils.setDialogLayoutParams(mActivity, R.dimen.dialog_border_size, lp);
		view.setLayoutParams(lp);

		// -1 marks smart number entries, which get a freshly inflated row
		List<Pair<BalanceDetail,Integer>> balanceDetailList = new ArrayList<>();
		balanceDetailList.add(new Pair<>(balanceInfo.getBonus(true), R.id.v_bonus));
		balanceDetailList.add(new Pair<>(balanceInfo.getFlat(),  R.id.v_flat));
		// Any failure while reading the user's landlines is swallowed, so the fixed rows still
		// show. Smart rows added before the failure are kept.
		try
		{
			UserInfo ui=ProfileHandler.getInstance().getUser();
			for (String uri : ui.getLandlineUris())
			{
				MtalkInfo l=ui.getLandlineByUri(uri);

				// Each landline adds at most one row, for the first smart-number type that
				// matches; a landline of none of these types adds nothing.
				Landline pl=l.getPrimaryLandline();
				if (pl.isSmartNumberPro1())
					balanceDetailList.add(new Pair<>(balanceInfo.getSmartNumberPro1(uri), -1));
				else if (pl.isSmartNumberPro2())
					balanceDetailList.add(new Pair<>(balanceInfo.getSmartNumberPro2(uri), -1));
				else if (pl.isSmartNumberPro3())
					balanceDetailList.add(new Pair<>(balanceInfo.getSmartNumberPro3(uri), -1));
				else if (pl.isSmartNumberBusiness())
					balanceDetailList.add(new Pair<>(balanceInfo.getSmartNumberBusiness(uri), -1));
			}
		}
		catch(Throwable ignore)
		{
		}
		balanceDetailList.add(new Pair<>(balanceInfo.getMnetBalance(), R.id.v_credit));

		ViewGroup content=findViewById(R.id.v_content);
		// Insertion index just after the v_flat child of v_content. For example, with v_flat at
		// index 1, anchor is 2, and two smart rows land at 2 and 3 in list order.
		int anchor=-1;
		for (int i=0; i<content.getChildCount(); i++)
		{
			View v=content.getChildAt(i);
			if (v.getId()==R.id.v_flat)
			{
				anchor=i+1;
				break;
			}
		}
		for (Pair<BalanceDetail, Integer> p : balanceDetailList)
		{
			boolean isSmartNumber=(p.second==-1);
			
			View vbal;
			if (isSmartNumber)
			{
				vbal=LayoutInflater.from(getContext()).inflate(R.layout.component_credit_detail, content, false);
				content.addView(vbal, anchor++);
			}
			else
				vbal=findViewById(p.second);
	
			BalanceDetail v=p.first;
			if (v==null)
				vbal.setVisibility(View.GONE);
			else
			{
			    vbal.setVisibility(View.VISIBLE);
			    
			    TextView tvType=vbal.findViewById(R.id.tv_type);
			    tvType.setTypeface(tfMedium);
			    tvType.setText(v.getDisplayableType());
			    
			    TextView tvLabel=vbal.findViewById(R.id.tv_label);
			    tvLabel.setVisibility(View.GONE);
			    
			    TextView tvValue=vbal.findViewById(R.id.tv_value);
			    // Smart-number rows put getUserInfo() in the value slot, while fixed rows show
			    // their displayable value; the label is hidden in both cases.
			    if (isSmartNumber)
			    {
			    	tvValue.setTypeface(tfMedium);
			    	tvValue.setText(v.getUserInfo());
			    }
			    else
			    {
			    	tvValue.setTypeface(tfMedium);
			    	tvValue.setText(v.getDisplayableValue());
			    }
			    
			    TextView tvDescription=vbal.findViewById(R.id.tv_description);
			    tvDescription.setTypeface(tfRegular);
			    tvDescription.setText(v.getDisplayableDescription());
			}
		}
		
		TextView goahead = findViewById(R.id.v_goahead);
		goahead.setOnClickListener(this);
		goahead.setEnabled(true);
		goahead.setText(R.string.call_buy_credit);
		goahead.setTypeface(tfMedium);
		
		setTitle(null);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        setOnDismissListener(di ->
        {
			mActivity=null;

			if (listener!=null)
				listener.onDismiss(di);
		});
        setOnCancelListener(di ->
        {
			mActivity=null;
		});
    }

    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        
        // buyCredit runs before dismiss() because dismissal leads to the listener that sets
        // mActivity to null.
        if (id==R.id.v_goahead)
        {
			mActivity.buyCredit();
        	
        	dismiss();
        }
    }
}
