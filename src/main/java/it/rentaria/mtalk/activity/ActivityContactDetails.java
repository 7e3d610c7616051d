package it.rentaria.mtalk.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FontsCache;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.commons.widget.SwipeLayout;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.base.ActivityProvisionedBase;
import it.rentaria.mtalk.bean.ContactDetail;
import it.rentaria.mtalk.contacts.ContactsManager;
import it.rentaria.mtalk.protocol.CallManager;
import it.rentaria.mtalk.protocol.FavouritesHandler;
import it.rentaria.mtalk.protocol.MnetLandlinesChecker;
import it.rentaria.mtalk.protocol.ThumbnailsHandler;
import it.rentaria.phonenumbers.PhoneNumbersUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity showing a contact details. Layout has the following
 * sections/elements:
 *          1. Header, it shows back button, edit button, favourite
 *             button and share icon.
 *          2. Contact avatar and contact display name.
 *          3. Contact details section.
 */
public class ActivityContactDetails extends ActivityProvisionedBase implements View.OnClickListener, MnetLandlinesChecker.MnetLandlinesCheckerListener {
    //*********************************************************** CLASS *********************************************************************//
    public static final String      EXTRA_CONTACT_DETAIL            = "CONTACT_DETAIL";

    //******************************************************** INSTANCE *********************************************************************//
    private ImageView               mFavourite;
    private ImageView               mAvatar;
    private TextView                mDisplayName;
    private ViewGroup               mDetailsList;
    private ContactDetail           mContactDetail;
    private final Map<String,ImageView> mFreeCallIndicators=new HashMap<>();

    @Override
    public View getRootView() {
        return findViewById(R.id.v_root);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //-- setup layout
        setLayout();
        //-- set contact detail
        setData();
        //-- register the activity as listener of MnetLandlinesChecker to be notified of the lookup completion.
        try { MnetLandlinesChecker.getInstance().registerListener(this); }
        catch (Throwable ignore) {}
        //-- update UI
        setUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //-- unregister the listener
        try { MnetLandlinesChecker.getInstance().unregisterListener(this); }
        catch (Throwable ignore) {}
    }

    /**
     * Sets layout UI.
     */
    private void setLayout() {
        final View headerSection=findViewById(R.id.v_header);
        //-- back icon
        final View backIconHolder=headerSection.findViewById(R.id.iv_back);
        backIconHolder.setClickable(true);
        backIconHolder.setOnClickListener(this);
        //-- edit
        final View editIconHolder=headerSection.findViewById(R.id.iv_edit);
        editIconHolder.setClickable(true);
        editIconHolder.setOnClickListener(this);
        //-- favourite
        mFavourite=(ImageView)headerSection.findViewById(R.id.iv_favourite);
        mFavourite.setClickable(true);
        mFavourite.setOnClickListener(this);
        //-- share icon
        final View shareIconHolder=headerSection.findViewById(R.id.iv_share);
        shareIconHolder.setClickable(true);
        shareIconHolder.setOnClickListener(this);
        //-- avatar
        mAvatar=(ImageView)findViewById(R.id.iv_avatar);
        //-- contact display name
        mDisplayName=(TextView)findViewById(R.id.tv_displayname);
        mDisplayName.setTypeface(FontsCache.getInstance().getFont(FontsCache.FontId.RALEWAY_REGULAR, this));
        //-- details
        mDetailsList=(ViewGroup)findViewById(R.id.v_details_list);
    }

    /**
     * Sets contact details data.
     */
    private void setData() {
        try {
            final String contactDetailJson=getIntent().getStringExtra(EXTRA_CONTACT_DETAIL);
            mContactDetail=ContactDetail.fromJSON(new JSONObject(contactDetailJson));
        }
        catch (final Throwable t) {
            Logger.loge(this,"setData():%s", StackTraceUtil.printStackTrace(t));
            finish();
        }
    }

    /**
     * Updates UI with contact details.
     */
    private void setUI() {
        // If setData failed, mContactDetail is still null on first creation. The first dereference
        // throws, and the catch logs and finishes again.
        try {
            //-- avatar
            ThumbnailsHandler.getInstance().setContactThumbnail(mContactDetail.getContactId(),this,mAvatar,null);
            //-- display name
            mDisplayName.setText(mContactDetail.getDisplayName());
            //-- favourite
            mFavourite.setImageResource(mContactDetail.isFavourite()?R.mipmap.favourite_on:R.mipmap.favourite_off);
            //-- details
            mDetailsList.removeAllViews();
            mFreeCallIndicators.clear();
            for (final ContactDetail contactDetail:mContactDetail.getDetails()) {
                //-- add contact detail to the details list
                final ImageView freeCallIndicator=addDetail(contactDetail);
                //-- check if the current number requires checking against m-net landlines (by checking for not empty E.164 number).
                // In case an indicator will be stored against the E.164 number itself.
                final String e164Number=contactDetail.getLandlineE614();
                // Numbers map to indicators one to one, so if two details share an E.164 number,
                // the later row's indicator replaces the earlier one. The earlier row then stays
                // INVISIBLE after the lookup completes.
                if (CommonUtils.isNotEmpty(e164Number)) {
                    //-- store a reference in the map so to set the free call state according to the checker result.
                    mFreeCallIndicators.put(e164Number,freeCallIndicator);
                }
            }
            //-- lookup contact only in case of having at least one detail that needs to be checked.
            if (mFreeCallIndicators.size()>0)
                MnetLandlinesChecker.getInstance().lookupContact(mContactDetail);
        }
        catch (final Throwable t) {
            Logger.loge(this,"setUI():%s", StackTraceUtil.printStackTrace(t));
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setData runs before setUI so the UI shows the detail from the new intent. If parsing
        // fails, the previous detail is kept and the activity finishes.
        setData();
        setUI();
    }

    //-- OnClickListener
    @Override
    public void onClick(View view) {
    	switch (view.getId()) {
    		case R.id.iv_back:
    		    onBackPressed();
    			break;
            case R.id.iv_edit:
                CommonUtils.editContactForResult(this, mContactDetail.getContactId(), 1);
                break;
    		case R.id.iv_favourite:
    		    try {
    		        //-- read the current state before toggling, the icon shows the opposite one
    		        final boolean isFavourite=mContactDetail.isFavourite();
    		        FavouritesHandler.getInstance().toggleFavourite(mContactDetail);
    		        mFavourite.setImageResource(isFavourite?R.mipmap.favourite_off:R.mipmap.favourite_on);
    		    }
    		    catch (final Throwable t) {}
    			break;
    		case R.id.iv_share:
    			shareContactDetails();
    			break;
    		case R.id.v_top_container: {
                // Each row's top container carries the same id and has its ContactDetail as tag,
                // set in addDetail. A missing tag would fail the dial here.
                final ContactDetail contactDetail=(ContactDetail)view.getTag();
                if (Application.getInstance().isDeveloperMode()) {
                    Logger.logd(this,"onClick():calling %s", contactDetail.getCallableNumber());
                }
                try { CallManager.getInstance().dial(this,contactDetail); }
                catch (final Throwable t) {
                    Logger.loge(this, "onItemClick():%s", StackTraceUtil.printStackTrace(t));
                }
                break;
            }
    	}
    }

    /**
     * Shares contact details.
     */
    private void shareContactDetails() {
        //-- compose the text to share as one "label: number" line per detail
        final StringBuilder detailsBuilder=new StringBuilder();
        // Each detail adds one "label: number" line ending in a newline. A contact with no details
        // shares an empty body.
        for (final ContactDetail contactDetail:mContactDetail.getDetails())
            detailsBuilder.append(String.format("%s: %s\n", contactDetail.getNumberLabel(),contactDetail.getCallableNumber()));
        //-- share the composed text
        CommonUtils.shareText(this,mContactDetail.getDisplayName(),detailsBuilder.toString(), getString(R.string.share_details));
    }

    /**
     * Adds a contact detail to the list of details of the current contact.
     *
     *
     * @param contactDetail     contact detail to be added.
     *
     *
     * @return  the view describing the free call state.
     *
     *
     * @throws Throwable
     */
    private ImageView addDetail(final ContactDetail contactDetail) throws Throwable {
        // The row is inflated with the list as parent only for layout params, and attached later
        // by addView.
        final SwipeLayout detailItemView=(SwipeLayout) LayoutInflater.from(this).inflate(R.layout.contacts_list_item,mDetailsList,false);
        final Typeface robotoFont=FontsCache.getInstance().getFont(FontsCache.FontId.ROBOTO_REGULAR,this);
        //-- disable swipe
        detailItemView.setSwipeEnabled(false);
        //-- hide bottom container
        detailItemView.findViewById(R.id.v_bottom_container).setVisibility(View.GONE);
        //-- hide header section
        final View topContainer=detailItemView.findViewById(R.id.v_top_container);
        topContainer.findViewById(R.id.tv_header).setVisibility(View.GONE);
        //-- set offset for left/right padding for content section
        CommonUtils.setViewPaddingLeftRight(topContainer.findViewById(R.id.v_content),(int)getResources().getDimension(R.dimen.header_half_padding),(int)getResources().getDimension(R.dimen.header_padding));
        final ImageView calIcon=(ImageView)topContainer.findViewById(R.id.iv_contact);
        calIcon.setScaleType(ImageView.ScaleType.CENTER);
        calIcon.setImageResource(R.mipmap.detail_call);
        //-- number
        final TextView number=(TextView)topContainer.findViewById(R.id.tv_displayname);
        number.setTypeface(robotoFont);
        number.setText(PhoneNumbersUtils.displayE164(contactDetail.getCallableNumber(),false));
        //-- description
        final TextView description=(TextView)topContainer.findViewById(R.id.tv_description);
        description.setTypeface(robotoFont);
        description.setText(contactDetail.getNumberLabel());
        //-- free call indicator, hidden until the landlines check completes
        final ImageView freeCallIndicator=(ImageView)topContainer.findViewById(R.id.iv_icon_right);
        freeCallIndicator.setImageResource(R.mipmap.free_call);
        // INVISIBLE keeps the icon's space so the row does not reflow when the lookup result
        // arrives.
        freeCallIndicator.setVisibility(View.INVISIBLE);
        //-- view holding top container
        topContainer.setClickable(true);
        // onClick reads this tag to know which number to dial.
        topContainer.setTag(contactDetail);
        topContainer.setOnClickListener(this);
        //-- add to the list of details
        mDetailsList.addView(detailItemView);
        return freeCallIndicator;
    }

    //-- MnetLandlinesCheckerListener
    /**
     * Called when the lookup is completed.
     *
     *
     * @see MnetLandlinesChecker#lookupContact(ContactDetail)
     */
    @Override
    public void onMnetLandlinesCheckerComplete() {
        try {
            Logger.logd(this,"onMnetLandlinesCheckerComplete()");
            //-- update the indicators only when the activity is not finishing
            if (!isFinishing()) {
                // This iterates every registered number on each completion and asks the checker
                // per number. A number the checker reports as not free becomes GONE, which drops
                // the space INVISIBLE kept.
                for (final String e164Number:mFreeCallIndicators.keySet())
                    mFreeCallIndicators.get(e164Number).setVisibility(MnetLandlinesChecker.getInstance().isLandlineFree(e164Number)?View.VISIBLE:View.GONE);
            }
        }
        catch (final Throwable t) {
            Logger.loge(this,"onMnetLandlinesCheckerComplete():%s", StackTraceUtil.printStackTrace(t));
        }
    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        if (Application.getInstance().isDeveloperMode()) {
            Logger.logd(this,"onActivityResult():resultCode(%d),data(%s)",resultCode,data);
        }
        if (resultCode==Activity.RESULT_OK) {
            try {
                // Any RESULT_OK reloads the contact, whatever the request code. The only request
                // sent from here is the edit with code 1.
                mContactDetail=ContactDetail.fromContactId(mContactDetail.getContactId());
                if (mContactDetail==null) {
                    //-- meaning the edited contact was deleted, no need to keep this open
                    finish();
                    return;
                }
                //-- update UI
                setUI();
                //-- triggers a phonebook change for synchronization
                ContactsManager.getInstance().onPhonebookChanged();
            }
            catch (final Throwable t) {
                Logger.loge(this,"onActivityResult():%s",StackTraceUtil.printStackTrace(t));
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_contact_details;
    }

    @Override
    @Nullable
    protected Integer getNavigationBarColor() {
        return null;
    }

    @Override
    protected boolean isActionBarVisible() {
        return true;
    }
}
