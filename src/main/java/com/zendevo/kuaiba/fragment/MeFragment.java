/*
 * Shows the signed-in user's account page: avatar and nickname, balance, coupon and points
 * figures, an unread-message badge, per-status order badges, and a list of shortcut entries.
 * onCreateView inflates the layout, binds every view, builds the shortcut list and renders the
 * login state, then asks the server for the shortcut entries. Each onResume re-requests the
 * counts, and every asynchronous callback writes straight into the view fields bound in initView.
 * A login or register result from onActivityResult, or an UpdateUserView event from EventBus,
 * re-renders the header through updateUI. The message count is re-posted on EventBus as an
 * UpdateMessageCount event for other subscribers.
 */
package com.zendevo.kuaiba.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zendevo.xiaotan.com.data.bean.UserInfo;
import zendevo.xiaotan.com.data.utils.AppDelegate;
import zendevo.xiaotan.com.data.utils.ToolUtils;
import zendevo.xiaotan.com.data.utils.pref.ZendevoPreferences;
import zendevo.xiaotan.com.netlib.HttpRequest;

import com.zendevo.kuaiba.R;
import com.zendevo.kuaiba.acitity.ChongzhiActivity;
import com.zendevo.kuaiba.acitity.DiscountActivity;
import com.zendevo.kuaiba.acitity.LoginRegisterActivity;
import com.zendevo.kuaiba.acitity.MessageCenterActivity;
import com.zendevo.kuaiba.acitity.OrderListActivity;
import com.zendevo.kuaiba.acitity.ScanActivity;
import com.zendevo.kuaiba.acitity.SettingsActivity;
import com.zendevo.kuaiba.model.CheckLogin;
import com.zendevo.kuaiba.model.MyFrontModel;
import com.zendevo.kuaiba.model.UpdateMessageCount;
import com.zendevo.kuaiba.model.UpdateUserView;
import com.zendevo.kuaiba.model.WebviewDelegate;
import com.zendevo.kuaiba.model.adapter.MyFrontsAdapter;
import com.zendevo.kuaiba.model.data.HaveInfo;
import com.zendevo.kuaiba.widget.lrecycler.CustomLinearLayoutManager;
import com.zendevo.kuaiba.widget.lrecycler.LRecyclerView;
import com.zendevo.kuaiba.widget.lrecycler.LRecyclerViewAdapter;
import com.zendevo.kuaiba.widget.lrecycler.interfaces.OnItemClickListener;
import com.zendevo.kuaiba.widget.lrecycler.view.ArrowRefreshHeader;
import com.google.zxing.integration.android.IntentIntegrator;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * All screen state lives in the view fields below, which initView assigns once per created view;
 * the request methods assume they are already bound when a response arrives.
 */
public class MeFragment extends Fragment implements View.OnClickListener {

    /**
     * Log tag for the balance and holdings requests; the shortcut, order-count and message-count
     * requests log under their own literal tags.
     */
    private static final String TAG="MeFragment";

    private Context mContext;
    private View mRootView;
    /**
     * Opened on the application context in onCreate, so it does not depend on the hosting
     * activity; updateUI reads the stored UserInfo from it.
     */
    private ZendevoPreferences zendevoPreferences;//数据存储sp
    /**
     * Built in onCreate on the main thread, so its messages run on the main thread and may touch
     * views; it carries the re-render request from onActivityResult.
     */
    private MyHandler myHandler;

    private ImageView iv_settings;//设置
    private ImageView iv_user_icon;//用户头像
    private ImageView iv_messages;//消息
    private TextView tv_login;//点击登录
    private TextView tv_nick;//用户昵称
    private TextView tv_message_count;//消息数量
    private TextView tv_jifen;
    private TextView tv_chongzhi;
    private TextView tv_coupon;
    private TextView tv_hongbao;

    private RelativeLayout rl_message;
    private LinearLayout ll_jifen;
    private LinearLayout ll_chongzhi;
    private LinearLayout ll_coupon;
    private LinearLayout ll_hongbao;


    private RelativeLayout rl_all_order;//全部
    private RelativeLayout rl_wait_for_pay;//待付款
    private TextView tv_wait_for_pay_count;//待付款数字
    private RelativeLayout rl_wait_for_send;//待发货
    private TextView tv_wait_for_send_count;//待发货数字
    private RelativeLayout rl_wait_for_receive;//待收货
    private TextView tv_wait_for_receive_count;//待收货数字
    private RelativeLayout rl_wait_for_pinglun;//待评论
    private TextView tv_wait_for_pinglun_count;//待评论数字
    private RelativeLayout rl_wait_for_tuihuo;//退货/款
    private TextView tv_wait_for_tuihuo_count;
    private LRecyclerView recyclerView;
    private TextView tv_token;

    /**
     * Cached copy of CheckLogin.hasLogin() taken at the start of updateUI; the click and request
     * methods call CheckLogin directly instead of reading this flag.
     */
    private boolean hasLogin=false;
    /**
     * Snapshot loaded from preferences on every updateUI call; it can be null, in which case the
     * signed-in header keeps its previous avatar and nickname.
     */
    private UserInfo userInfo;
    private CustomLinearLayoutManager gridLayoutManager;

    private LRecyclerViewAdapter mLRecyclerViewAdapter=null;
    private MyFrontsAdapter myFrontsAdapter=null;
    private ArrowRefreshHeader arrowRefreshHeader;

    /**
     * Single list reused by every getMyFronts path: it is cleared, refilled with server entries
     * and then the local entries, and handed to myFrontsAdapter.
     */
    private List<MyFrontModel> myFrontModelList=new ArrayList<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // getContext() is read here, so mContext is the context the fragment is attached to at
        // creation; the click handlers use it to build intents.
        super.onCreate(savedInstanceState);
        mContext=getContext();
        zendevoPreferences=new ZendevoPreferences(AppDelegate.getAppContext());
        myHandler=new MyHandler();
        // Paired with the unregister in onDestroy, so updateUserInfo receives UpdateUserView events
        // while the fragment exists.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        // Runs on every return to this screen, for example after closing an order list or the
        // message center, so the badges and balances track changes made on other screens.
        super.onResume();
        // Also triggers the holdings and balance requests; see getMessageCount.
        getMessageCount();
        getOrderTypeCount();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView=inflater.inflate(R.layout.fragment_me_layout,container,false);
        // Views must be bound and the adapters created before getMyFronts runs, because its
        // offline branch uses recyclerView and both adapters synchronously.
        initView();
        // Shortcut entries are fetched once per created view, while the counts are fetched on each
        // resume.
        getMyFronts();
        return mRootView;
    }
    /**
     * Looks up every view by id, builds the shortcut list, renders the login state, and then
     * routes all clickable views to this fragment's onClick, which tells them apart by view id.
     */
    private void initView(){
        if(mRootView!=null){
            iv_settings=(ImageView)mRootView.findViewById(R.id.iv_settings);
            iv_user_icon=(ImageView)mRootView.findViewById(R.id.iv_user_icon);
            iv_messages=(ImageView)mRootView.findViewById(R.id.iv_messages);
            tv_login=(TextView)mRootView.findViewById(R.id.tv_login);
            tv_nick=(TextView)mRootView.findViewById(R.id.tv_nick);
            tv_message_count=(TextView)mRootView.findViewById(R.id.tv_message_count);
            tv_jifen=(TextView)mRootView.findViewById(R.id.tv_jifen);
            tv_chongzhi=(TextView)mRootView.findViewById(R.id.tv_chongzhi);
            tv_coupon=(TextView)mRootView.findViewById(R.id.tv_coupon);
            tv_hongbao=(TextView)mRootView.findViewById(R.id.tv_hongbao);
            rl_message=(RelativeLayout)mRootView.findViewById(R.id.rl_message);
            ll_jifen=(LinearLayout)mRootView.findViewById(R.id.ll_jifen);
            ll_chongzhi=(LinearLayout)mRootView.findViewById(R.id.ll_chongzhi);
            ll_coupon=(LinearLayout)mRootView.findViewById(R.id.ll_coupon);
            ll_hongbao=(LinearLayout)mRootView.findViewById(R.id.ll_hongbao);

            rl_all_order=(RelativeLayout)mRootView.findViewById(R.id.rl_all_order);
            rl_wait_for_pay=(RelativeLayout)mRootView.findViewById(R.id.rl_wait_for_pay);
            tv_wait_for_pay_count=(TextView) mRootView.findViewById(R.id.tv_wait_for_pay_count);
            rl_wait_for_send=(RelativeLayout)mRootView.findViewById(R.id.rl_wait_for_send);
            tv_wait_for_send_count=(TextView) mRootView.findViewById(R.id.tv_wait_for_send_count);
            rl_wait_for_receive=(RelativeLayout)mRootView.findViewById(R.id.rl_wait_for_receive);
            tv_wait_for_receive_count=(TextView)mRootView.findViewById(R.id.tv_wait_for_receive_count);
            rl_wait_for_pinglun=(RelativeLayout)mRootView.findViewById(R.id.rl_wait_for_pinglun);
            tv_wait_for_pinglun_count=(TextView)mRootView.findViewById(R.id.tv_wait_for_pinglun_count);
            rl_wait_for_tuihuo=(RelativeLayout)mRootView.findViewById(R.id.rl_wait_for_tuihuo);
            tv_wait_for_tuihuo_count=(TextView)mRootView.findViewById(R.id.tv_wait_for_tuihuo_count);

            recyclerView =(LRecyclerView)mRootView.findViewById(R.id.recyclerView);

            tv_token=(TextView)mRootView.findViewById(R.id.tv_token);

            // Sets up the shortcut list before updateUI, so the list adapter exists as soon as the
            // view is built.
            initFrontAdapter();
            // Renders the header from the stored login state before any network data arrives.
            updateUI();

            tv_login.setOnClickListener(this);
            iv_settings.setOnClickListener(this);
            rl_message.setOnClickListener(this);
            rl_all_order.setOnClickListener(this);
            rl_wait_for_pay.setOnClickListener(this);
            rl_wait_for_send.setOnClickListener(this);
            rl_wait_for_receive.setOnClickListener(this);
            rl_wait_for_pinglun.setOnClickListener(this);
            rl_wait_for_tuihuo.setOnClickListener(this);
            iv_user_icon.setOnClickListener(this);
            ll_jifen.setOnClickListener(this);
            ll_chongzhi.setOnClickListener(this);
            ll_coupon.setOnClickListener(this);
            ll_hongbao.setOnClickListener(this);

        }
    }

    /**
     * Wires the shortcut list: myFrontsAdapter holds the entries and is wrapped by
     * LRecyclerViewAdapter, which the LRecyclerView requires and which dispatches item clicks.
     */
    private void initFrontAdapter(){
        // Built with the value 4, and with its own scrolling turned off below so the list does not
        // scroll inside the page.
        gridLayoutManager = new CustomLinearLayoutManager(getContext(),4);
        gridLayoutManager.setScrollEnabled(false);
        recyclerView.setLayoutManager(gridLayoutManager);
        myFrontsAdapter = new MyFrontsAdapter(getContext());
        mLRecyclerViewAdapter = new LRecyclerViewAdapter(myFrontsAdapter);
        recyclerView.setAdapter(mLRecyclerViewAdapter);

        // Pull-to-refresh and load-more are both off; the content only changes when getMyFronts
        // replaces the whole list.
        recyclerView.setPullRefreshEnabled(false);

        // A refresh header is still attached, with a visibility callback that does nothing.
        arrowRefreshHeader = new ArrowRefreshHeader(getContext(), new ArrowRefreshHeader.onLoadingVisible() {
            @Override
            public void onVisibility(int visible) {
            }
        });
        //              添加点击事件
        mLRecyclerViewAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The clicked position is used directly as an index into the adapter's data list,
                // so the list given to setDataList must match the displayed order.
                MyFrontModel front= myFrontsAdapter.getDataList().get(position);
                if(front!=null){
                    // Server entries open their link; a local entry, or a server entry whose link
                    // is empty, falls back to localLink. For example a server entry with link
                    // empty and localLink empty opens nothing.
                    if(!front.isLocal&&!TextUtils.isEmpty(front.link)) {
                        WebviewDelegate.startWebViewActivty(getContext(),front.link,null);
                    }else if(!TextUtils.isEmpty(front.localLink)) {
                        WebviewDelegate.startWebViewActivty(getContext(),front.localLink,null);
                    }
                }
            }
        });
        recyclerView.setRefreshHeader(arrowRefreshHeader);
        recyclerView.setLoadMoreEnabled(false);
        recyclerView.setAdapter(mLRecyclerViewAdapter);
    }

    /**
     * Reads the stored user and login state and switches the header between its two layouts:
     * signed in shows settings, messages and nickname; signed out shows the login prompt and the
     * default avatar. It is called from initView, the EventBus subscriber and the handler, all on
     * the main thread.
     */
    private void updateUI(){
        userInfo= ToolUtils.getUserInfo(zendevoPreferences);
        if(CheckLogin.hasLogin()){
            hasLogin=true;
        }else{
            hasLogin=false;
        }

        // The current token is written into tv_token on every render, whether or not the user is
        // signed in.
        tv_token.setText(ToolUtils.getToken());

        if(hasLogin){
            iv_settings.setVisibility(View.VISIBLE);
            rl_message.setVisibility(View.VISIBLE);
            tv_nick.setVisibility(View.VISIBLE);
            tv_login.setVisibility(View.GONE);
            if (userInfo != null) {
                // Picasso loads the avatar URL asynchronously into the image view; an empty URL
                // falls back to the bundled default image.
                if(!TextUtils.isEmpty(userInfo.avatar)) {
                    Picasso.with(getContext()).load(userInfo.avatar).into(iv_user_icon);
                }else{
                    iv_user_icon.setImageResource(R.drawable.common_img_default);
                }
                // Nickname takes priority, then the phone number, then the fixed placeholder text,
                // e.g. nickname empty and telphone set shows the phone number.
                if (!TextUtils.isEmpty(userInfo.nickname)) {
                    tv_nick.setText(userInfo.nickname);
                } else if (!TextUtils.isEmpty(userInfo.telphone)) {
                    tv_nick.setText(userInfo.telphone);
                } else {
                    tv_nick.setText("您还没有设置昵称");
                }
            }
        }else{
            // Signed-out state resets the avatar so a previous user's picture is not left on
            // screen after logout.
            iv_user_icon.setImageResource(R.drawable.common_img_default);
            iv_settings.setVisibility(View.GONE);
            rl_message.setVisibility(View.GONE);
            tv_login.setVisibility(View.VISIBLE);
            tv_nick.setVisibility(View.GONE);
        }
    }

    /**
     * Fetches the stored-value balance and writes it into tv_chongzhi; it does nothing when
     * offline or signed out, so the label keeps its previous text in those cases.
     */
    private void getBalanceInfo(){
        if(!ToolUtils.isNetworkConnected())
            return;

        if (!CheckLogin.hasLogin()){
            return;
        }
        HttpRequest.getRetrofit().getBalanceInfo(ToolUtils.getToken(), ToolUtils.getUid())
                .enqueue(new retrofit2.Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // A missing body leaves the label unchanged and shows nothing to the user.
                        if (response == null || response.body() == null) {
                            return;
                        } else {
                            try {
                                // The body can be read only once, so it is kept in a local string
                                // for both logging and parsing.
                                String body = response.body().string();
                                Log.d(TAG, "Balance result " + body);
                                JSONObject jsonObject = new JSONObject(body);
                                // errno "0" marks success; any other value shows the server's
                                // errdesc text as a toast.
                                if (jsonObject.optString("errno").equals("0")) {
                                    String balance = jsonObject.optString("data");
                                    // The data field is a number in hundredths, divided by 100 and
                                    // shown with two decimals: "12345" becomes 123.45 and is shown
                                    // as ¥123.45. A non-numeric value makes parseFloat throw,
                                    // which the catch below turns into the network-error toast.
                                    tv_chongzhi.setText(String.format("¥%.2f", (Float.parseFloat(balance)/100 )) );
                                } else {
                                    ToolUtils.toast(jsonObject.optString("errdesc"));
                                }

                            } catch (Exception e) {
                                // JSON and number-format errors land here as well as read errors,
                                // so every failure reaches the user as the same network-error
                                // toast.
                                Log.e(TAG, "read rsp failed.", e);
                                ToolUtils.toastNetError();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        // Transport failures such as no route or timeout also end in the
                        // network-error toast.
                        Log.e(TAG, "Get balance rsp failed.", t);
                        ToolUtils.toastNetError();
                    }
                });
    }

    private void reportExpressStatus(){
        IntentIntegrator integrator = new IntentIntegrator(getActivity());
        integrator.setDesiredBarcodeFormats(IntentIntegrator.ONE_D_CODE_TYPES );
        integrator.setCaptureActivity(ScanActivity.class);
        integrator.setPrompt("请扫描快件条形码");
        integrator.setCameraId(0);
        integrator.setBeepEnabled(true);
        integrator.setBarcodeImageEnabled(true);
        integrator.initiateScan();
    }

    @Override
    public void onClick(View v) {
        // Each case matches a view id registered in initView; ids not listed here are ignored.
        switch (v.getId()){
            case R.id.tv_login://点击登录
                // Login opens with login_tag 0 for request code 0; the login or register result
                // comes back to onActivityResult, which re-renders the header.
                Intent intent = new Intent(mContext,LoginRegisterActivity.class);
                intent.putExtra("login_tag", 0);
                startActivityForResult(intent, 0);
                break;
            case R.id.iv_settings://打开设置页面
                Intent settingIntent=new Intent(mContext,SettingsActivity.class);
                startActivity(settingIntent);
                break;
            case R.id.rl_message://打开消息中心页面
                Intent messageIntent=new Intent(mContext,MessageCenterActivity.class);
                startActivity(messageIntent);
                break;
            case R.id.rl_all_order://跳转到全部orderlist
                Intent all_order_Intent=new Intent(getContext(),OrderListActivity.class);
                // The type extra is a string code for OrderListActivity: "0" for all orders
                // through "5" for returns, in the order of the badges in getOrderTypeCount.
                all_order_Intent.putExtra("type","0");
                startActivity(all_order_Intent);
                break;
            case R.id.rl_wait_for_pay://跳转到未付款orderlist
                Intent wait_for_pay_Intent=new Intent(getContext(),OrderListActivity.class);
                wait_for_pay_Intent.putExtra("type","1");
                startActivity(wait_for_pay_Intent);
                break;
            case R.id.rl_wait_for_send://跳转到待发货orderlist
                Intent wait_for_send_Intent=new Intent(getContext(),OrderListActivity.class);
                wait_for_send_Intent.putExtra("type","2");
                startActivity(wait_for_send_Intent);
                break;
            case R.id.rl_wait_for_receive://跳转到待收货orderlist
                Intent wait_for_receive_Intent=new Intent(getContext(),OrderListActivity.class);
                wait_for_receive_Intent.putExtra("type","3");
                startActivity(wait_for_receive_Intent);
                break;
            case R.id.rl_wait_for_pinglun://跳转到待评论orderlist
                Intent wait_for_pinglun_Intent=new Intent(getContext(),OrderListActivity.class);
                wait_for_pinglun_Intent.putExtra("type","4");
                startActivity(wait_for_pinglun_Intent);
                break;
            case R.id.rl_wait_for_tuihuo://跳转到退货/款orderlist
                Intent wait_for_tuihuo_Intent=new Intent(getContext(),OrderListActivity.class);
                wait_for_tuihuo_Intent.putExtra("type","5");
                startActivity(wait_for_tuihuo_Intent);
                break;
            case R.id.iv_user_icon:
                // The avatar only acts as a login shortcut; when signed in, tapping it does
                // nothing.
                if(!CheckLogin.hasLogin()) {
                    Intent loginIntent = new Intent(mContext, LoginRegisterActivity.class);
                    loginIntent.putExtra("login_tag", 0);
                    startActivityForResult(loginIntent, 0);
                }
                break;
            case R.id.ll_chongzhi:
                if(!CheckLogin.hasLogin()) {
                    Intent loginIntent = new Intent(mContext, LoginRegisterActivity.class);
                    loginIntent.putExtra("login_tag", 0);
                    // The break inside the if is needed: without it a signed-out tap would fall
                    // through and also open the top-up screen.
                    startActivityForResult(loginIntent, 0);
                    break;
                }
                Intent chongzhiIntent=new Intent(getContext(),ChongzhiActivity.class);
                // The request is started on the host activity, so its result goes to that
                // activity's onActivityResult, not to this fragment's.
                getActivity().startActivityForResult(chongzhiIntent,1);
                break;
            case R.id.ll_coupon:
                if(!CheckLogin.hasLogin()) {
                    Intent loginIntent=new Intent(mContext,LoginRegisterActivity.class);
                    // Unlike the other login entries, this one passes the intercept flag and uses
                    // startActivity, so no login result comes back to this fragment from here.
                    loginIntent.putExtra("intercept",true);
                    startActivity(loginIntent);
                    break;
                }
                Intent coupIntent=new Intent(mContext,DiscountActivity.class);
                startActivity(coupIntent);
                break;
            case R.id.ll_hongbao:
                // Both this entry and the points entry below open the same web page.
                WebviewDelegate.startWebViewActivty(getContext(),"https://www.store.example/wx.php/About/programing",null);
                break;
            case R.id.ll_jifen:
                WebviewDelegate.startWebViewActivty(getContext(),"https://www.store.example/wx.php/About/programing",null);
                break;
        }
    }

    private List<MyFrontModel> getLocalFront(){
        List<MyFrontModel> localFront=new ArrayList<>();
        MyFrontModel myFrontModel=new MyFrontModel();
        myFrontModel.name="收藏夹";
        myFrontModel.isLocal=true;
        myFrontModel.localSourceId=R.drawable.shoucangjia;
        myFrontModel.localLink="kb://localcollect";
        localFront.add(myFrontModel);

        myFrontModel=new MyFrontModel();
        myFrontModel.name="收货地址";
        myFrontModel.isLocal=true;
        myFrontModel.localLink="kb://localaddress";
        myFrontModel.localSourceId=R.drawable.shouhuodizhi;
        localFront.add(myFrontModel);


        myFrontModel=new MyFrontModel();
        myFrontModel.name="联系客服";
        myFrontModel.isLocal=true;
        myFrontModel.localLink="kb://localservice";
        myFrontModel.localSourceId=R.drawable.lianxikefu;
        localFront.add(myFrontModel);

        myFrontModel=new MyFrontModel();
        myFrontModel.name="关于我们";
        myFrontModel.isLocal=true;
        myFrontModel.localLink="kb://localaboutus";
        myFrontModel.localSourceId=R.drawable.guanyuwomen;
        localFront.add(myFrontModel);

        return localFront;
    }

    /**
     * Rebuilds the shortcut list as server entries followed by the four local ones. Every path
     * ends the same way: offline, transport failure, null response, a non-zero errno or a parse
     * error all yield a list that holds at least the local entries, so the list is never left
     * empty.
     */
    public void getMyFronts(){
        if(ToolUtils.isNetworkConnected()) {
            HttpRequest.getRetrofit().getMeFronts()
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // Cleared first so a repeated call never duplicates entries from an
                            // earlier response.
                            myFrontModelList.clear();

                            if (response != null) {
                                try {
                                    if (response.body() != null) {
                                        JSONObject jsonObject = new JSONObject(response.body().string());
                                        Log.v("zdxfront", "   front--------->  " + jsonObject.toString());
                                        // Only errno "0" with a non-empty data array adds server
                                        // entries; anything else leaves just the local entries.
                                        if ("0".equals(jsonObject.optString("errno"))) {
                                            JSONArray jsonArray = jsonObject.optJSONArray("data");
                                            if (jsonArray != null && jsonArray.length() > 0) {
                                                for(int i=0;i<jsonArray.length();i++){
                                                    // Each array element is turned into a MyFrontModel
                                                    // by its JSONObject constructor; an element that is
                                                    // not an object gives optJSONObject's null.
                                                    myFrontModelList.add(new MyFrontModel(jsonArray.optJSONObject(i)));
                                                }

                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    // In finally so the local entries are appended and the
                                    // adapters refreshed even when parsing throws; server entries
                                    // added before the exception are kept ahead of them.
                                    myFrontModelList.addAll(getLocalFront());
                                    myFrontsAdapter.setDataList(myFrontModelList);
                                    // Ends the list's refresh state with the new item count before
                                    // the wrapper adapter redraws.
                                    recyclerView.refreshComplete(myFrontModelList.size());
                                    mLRecyclerViewAdapter.notifyDataSetChanged();
                                }
                            }else{
                                // A null response gets the same local-only list as a failure.
                                myFrontModelList.addAll(getLocalFront());
                                myFrontsAdapter.setDataList(myFrontModelList);
                                recyclerView.refreshComplete(myFrontModelList.size());
                                mLRecyclerViewAdapter.notifyDataSetChanged();
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            // Transport failure: the list shows only the local entries.
                            myFrontModelList.clear();
                            myFrontModelList.addAll(getLocalFront());
                            myFrontsAdapter.setDataList(myFrontModelList);
                            recyclerView.refreshComplete(myFrontModelList.size());
                            mLRecyclerViewAdapter.notifyDataSetChanged();
                        }
                    });
        }else{
            // Offline: builds the local-only list at once, without a request.
            myFrontModelList.clear();
            myFrontModelList.addAll(getLocalFront());
            myFrontsAdapter.setDataList(myFrontModelList);
            recyclerView.refreshComplete(myFrontModelList.size());
            mLRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requests the five order-status counts and updates the badges; when offline nothing is sent
     * and the badges keep their last values. A failed request is ignored silently.
     */
    public void getOrderTypeCount(){
        if(ToolUtils.isNetworkConnected()) {
            HttpRequest.getRetrofit().orderTypeCount(ToolUtils.getToken(),ToolUtils.getUid())
                    .enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response != null && response.body() != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.body().string());
                                    Log.v("MeFragment", "  zdxordercount-> " + jsonObject.toString());
                                    // The data array must hold at least five values, read by
                                    // position: pending payment, to ship, to receive, to review,
                                    // and returns.
                                    if ("0".equals(jsonObject.optString("errno"))) {
                                        JSONArray jsonArray=jsonObject.optJSONArray("data");
                                        List<String> strings=new ArrayList<>();
                                        int obligation,deliver,receipt,evaluate,cancel;//待付款/待发货/待收货/待评价/退货单数量
                                        // With fewer than five elements the strings list stays
                                        // empty, the block below is skipped, and every badge keeps
                                        // its previous state.
                                        if(jsonArray!=null&&jsonArray.length()>=5){
                                            for(int i=0;i<jsonArray.length();i++){
                                                strings.add(jsonArray.optString(i));
                                            }
                                        }
                                        if(strings.size()>=5){
                                            // Badge rule, the same for all five: zero or less
                                            // hides the badge, 1 to 99 shows the number, and 100
                                            // or more shows 99+. For example 7 shows "7" and 150
                                            // shows "99+".
                                            obligation=Integer.parseInt(strings.get(0));
                                            if(obligation<=0){
                                                tv_wait_for_pay_count.setVisibility(View.GONE);
                                            }else if(obligation<100){
                                                tv_wait_for_pay_count.setVisibility(View.VISIBLE);
                                                tv_wait_for_pay_count.setText(""+obligation);
                                            }else{
                                                tv_wait_for_pay_count.setVisibility(View.VISIBLE);
                                                tv_wait_for_pay_count.setText("99+");
                                            }
                                            // A non-numeric value makes parseInt throw and stops
                                            // here; badges already set above keep their new
                                            // values, and the rest keep their old ones.
                                            deliver=Integer.parseInt(strings.get(1));
                                            if(deliver<=0){
                                                tv_wait_for_send_count.setVisibility(View.GONE);
                                            }else if(deliver<100){
                                                tv_wait_for_send_count.setVisibility(View.VISIBLE);
                                                tv_wait_for_send_count.setText(""+deliver);
                                            }else{
                                                tv_wait_for_send_count.setVisibility(View.VISIBLE);
                                                tv_wait_for_send_count.setText("99+");
                                            }
                                            receipt=Integer.parseInt(strings.get(2));
                                            if(receipt<=0){
                                                tv_wait_for_receive_count.setVisibility(View.GONE);
                                            }else if(receipt<100){
                                                tv_wait_for_receive_count.setVisibility(View.VISIBLE);
                                                tv_wait_for_receive_count.setText(""+receipt);
                                            }else{
                                                tv_wait_for_receive_count.setVisibility(View.VISIBLE);
                                                tv_wait_for_receive_count.setText("99+");
                                            }
                                            evaluate=Integer.parseInt(strings.get(3));
                                            if(evaluate<=0){
                                                tv_wait_for_pinglun_count.setVisibility(View.GONE);
                                            }else if(evaluate<100){
                                                tv_wait_for_pinglun_count.setVisibility(View.VISIBLE);
                                                tv_wait_for_pinglun_count.setText(""+evaluate);
                                            }else{
                                                tv_wait_for_pinglun_count.setVisibility(View.VISIBLE);
                                                tv_wait_for_pinglun_count.setText("99+");
                                            }
                                            // The fifth value drives the returns badge; array
                                            // elements beyond the fifth are collected but never
                                            // read.
                                            cancel=Integer.parseInt(strings.get(4));
                                            if(cancel<=0){
                                                tv_wait_for_tuihuo_count.setVisibility(View.GONE);
                                            }else if(cancel<100){
                                                tv_wait_for_tuihuo_count.setVisibility(View.VISIBLE);
                                                tv_wait_for_tuihuo_count.setText(""+cancel);
                                            }else{
                                                tv_wait_for_tuihuo_count.setVisibility(View.VISIBLE);
                                                tv_wait_for_tuihuo_count.setText("99+");
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {

                        }
                    });
        }
    }

    /**
     * Fetches the coupon, red-packet and points figures and writes them into their three labels;
     * offline or signed-out calls do nothing. Errors are only logged, so the labels keep their
     * previous text.
     */
    public void getHaveInfo(){
        if(!ToolUtils.isNetworkConnected())
            return;
        if(!CheckLogin.hasLogin()){
            return;
        }
        HttpRequest.getRetrofit().getHaveInfo(ToolUtils.getToken(),ToolUtils.getUid())
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if(response!=null&&response.body()!=null){
                            try {
                                JSONObject jsonObject = new JSONObject(response.body().string());
                                Log.v(TAG, "GetHaveInfo  info ->   "+jsonObject.toString());
                                if("0".equals(jsonObject.optString("errno"))){
                                    // optString returns empty for a missing data field, so that
                                    // case skips the update; data that is present but not an
                                    // object makes getJSONObject throw into the catch.
                                    if(!TextUtils.isEmpty(jsonObject.optString("data"))){
                                        JSONObject dataObj=jsonObject.getJSONObject("data");
                                        // HaveInfo turns the data object into the three display
                                        // strings used below.
                                        HaveInfo haveInfo=new HaveInfo(dataObj);
                                        tv_coupon.setText(haveInfo.getCoupon());
                                        tv_hongbao.setText(haveInfo.getRedPacket());
                                        tv_jifen.setText(haveInfo.getIntegral());
                                    }
                                }
                            } catch (Exception e) {
                                Log.d(TAG, "GetHaveInfo failed.", e);
                            }
                        }else{
                            Log.d(TAG, "GetHaveInfo rsp is null.");
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.d(TAG, "GetHaveInfo failed.", t);
                    }
                });
    }

    /**
     * Called from onResume; it first starts the holdings and balance requests, each with its own
     * network and login checks, and then the unread-message request. The three requests run in
     * parallel with no fixed order of completion.
     */
    public void getMessageCount(){
        getHaveInfo();
        getBalanceInfo();
        if(ToolUtils.isNetworkConnected()) {
            // Signed-out users get no request, so the badge keeps whatever it last showed.
            if(!CheckLogin.hasLogin()){
                return;
            }else {
                HttpRequest.getRetrofit().getNotReadCount(ToolUtils.getToken(), ToolUtils.getUid())
                        .enqueue(new Callback<ResponseBody>() {
                            @Override
                            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                if (response != null && response.body() != null) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response.body().string());
                                        int message_count=0;
                                        Log.v("zdxmessage", "     message count ->  " + jsonObject.toString());
                                        if ("0".equals(jsonObject.optString("errno"))) {
                                            if (!TextUtils.isEmpty(jsonObject.optString("data"))) {
                                                // The unread count must be an integer string;
                                                // anything else throws and is swallowed in the
                                                // catch, with no badge change and no event.
                                                message_count=Integer.parseInt(jsonObject.optString("data"));
                                                if (message_count > 0) {
                                                    tv_message_count.setVisibility(View.VISIBLE);
                                                    // Above 99 the badge shows 99+, matching the order
                                                    // badges: 120 shows "99+" while 99 shows "99".
                                                    if(message_count>99){
                                                        tv_message_count.setText("99+");
                                                    }else {
                                                        tv_message_count.setText("" + message_count);
                                                    }
                                                } else {
                                                    tv_message_count.setVisibility(View.GONE);
                                                    // A negative count is reset to zero, so subscribers
                                                    // never receive a value below zero.
                                                    message_count=0;
                                                }
                                                UpdateMessageCount updateMessageCount=new UpdateMessageCount();
                                                updateMessageCount.count=message_count;
                                                // Posted after each successful parse, zero included,
                                                // so subscribers can also clear their own badges.
                                                EventBus.getDefault().post(updateMessageCount);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<ResponseBody> call, Throwable t) {

                            }
                        });
            }
        }
    }

    /**
     * Delivered on the main thread because of ThreadMode.MAIN, so updateUI may change views
     * directly; any UpdateUserView post, for example after a profile change, re-renders the
     * header.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateUserInfo(UpdateUserView updateUserView){
        if(updateUserView!=null){
            updateUI();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Branches on resultCode, not requestCode, so any child that returns the login or register
        // result re-renders the header, whichever request started it.
        switch (resultCode) {
            case LoginRegisterActivity.RESULT_LOGIN:
            case LoginRegisterActivity.RESULT_REGISTER:
                // Message 100 is the only code MyHandler acts on; the header update runs on a
                // later pass of the main loop.
                myHandler.sendEmptyMessage(100);
                break;
            default:
                break;
        }
    }

    /**
     * Inner handler that maps message 100 to updateUI; other message codes are ignored.
     */
    class MyHandler extends android.os.Handler{
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==100){
                updateUI();
            }
        }
    }

}
