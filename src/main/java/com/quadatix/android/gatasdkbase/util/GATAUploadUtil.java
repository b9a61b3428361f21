/*
 * Uploads locally stored analytics events to GATAConstant.HOST in batches, through the one shared
 * instance that getInstall returns. startUploadServer submits a loop that sleeps for the
 * configured interval and then queues uploadAll, until pause clears load; uploadImmediately queues
 * an upload of one data type. Each queued UploadRunnable waits on the static isUploading flag and
 * then sets it. It reads records from DBEventDao, skipping blocked data types, and
 * createUploadJson turns up to the post limit of them into a JSON array sent as the "content"
 * parameter. A successful post deletes the sent records and chains the next batch from what is
 * left, and isUploading is cleared when nothing is left, the type is blocked, or a post finishes
 * without chaining.
 */
package com.quadatix.android.gatasdkbase.util;

import android.content.Context;

import com.quadatix.android.gatasdkbase.GATAConstant;
import com.quadatix.android.gatasdkbase.bean.BaseBean;
import com.quadatix.android.gatasdkbase.bean.CoinBean;
import com.quadatix.android.gatasdkbase.bean.ConfigBean;
import com.quadatix.android.gatasdkbase.bean.CycleBean;
import com.quadatix.android.gatasdkbase.bean.DeviceTokenBean;
import com.quadatix.android.gatasdkbase.bean.ErrBean;
import com.quadatix.android.gatasdkbase.bean.GATAEventBean;
import com.quadatix.android.gatasdkbase.bean.GATALoginBean;
import com.quadatix.android.gatasdkbase.bean.GameStartBean;
import com.quadatix.android.gatasdkbase.bean.ItemBean;
import com.quadatix.android.gatasdkbase.bean.LoginBean;
import com.quadatix.android.gatasdkbase.bean.MobaBean;
import com.quadatix.android.gatasdkbase.bean.MyEventBean;
import com.quadatix.android.gatasdkbase.bean.PingServerBean;
import com.quadatix.android.gatasdkbase.bean.PushMessageOpenBean;
import com.quadatix.android.gatasdkbase.bean.RechargeBean;
import com.quadatix.android.gatasdkbase.bean.TaskBean;
import com.quadatix.android.gatasdkbase.db.DBEventDao;
import com.quadatix.android.http.HCKHttpClient;
import com.quadatix.android.http.HCKHttpResponseHandler;
import com.quadatix.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GATAUploadUtil {
    /**
     * The single instance, created on the first getInstall call.
     */
    private static GATAUploadUtil uploadUtil;
    /**
     * Context saved by startUploadServer, used to reopen the DAO whenever the dao field is unset.
     */
    private Context mContext;
    /**
     * Set by startUploadServer and reopened lazily by queryAllData and the success callback;
     * querySingleData opens its own local DAO instead.
     */
    private DBEventDao dao;

    /**
     * True from the moment the loop is submitted until the loop exits, so a second
     * startUploadServer call does not submit a second loop.
     */
    private static boolean isRunning = false;
    /**
     * Loop condition of the periodic upload; pause clears it and resume sets it again.
     */
    private volatile boolean load = true;
    /**
     * Shared by every UploadRunnable, so only one batch chain is meant to be in flight; it is set
     * in run and cleared when a chain ends.
     */
    private static volatile boolean isUploading = false;

    /**
     * Shared HTTP client; getInstall creates it together with the instance, and post creates one
     * if it is still null.
     */
    private static HCKHttpClient client;
    /**
     * Batch size, overwritten with the configured post limit each time createUploadJson runs, so
     * 20 holds only until the first batch.
     */
    private static int countPerTime = 20;

    /**
     * Synchronized on the instance so lazy client creation and post calls from several worker
     * threads do not interleave; a null URL sends nothing and the handler gets no callback.
     */
    public synchronized void post(String urlString, RequestParams params, HCKHttpResponseHandler res) {
        if (urlString != null) {
            if (client == null) {
                client = new HCKHttpClient();
            }

            client.post(urlString, params, res);
        }
    }

    /**
     * Static and synchronized, so concurrent first calls create only one instance; the client is
     * replaced only on that first call.
     */
    public static synchronized GATAUploadUtil getInstall(){
        if (uploadUtil == null){
            uploadUtil = new GATAUploadUtil();
            client = new HCKHttpClient();
        }
        return uploadUtil;
    }

    public void startUploadServer(Context context){
        GATALogUtil.d("GATASDK", "start upload server");
        mContext = context;
        // The DAO opened here is the one queryAllData and the success callback reuse.
        dao = DBEventDao.getinstall(mContext);


        Runnable uploadRunnable = new Runnable() {
            @Override
            public void run() {
                // The loop sleeps before it uploads, so the first periodic upload comes one
                // interval after start; an interrupted sleep is only printed and the upload still
                // runs.
                while (load){
                    try {
                        GATALogUtil.d("GATASDK","upload interval : " + ConfigBean.getInstance().getUploadAllInterval());
                        Thread.sleep(ConfigBean.getInstance().getUploadAllInterval());
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    uploadAll();
                }
                // Cleared after the loop ends so that a later startUploadServer can submit a new
                // loop.
                isRunning = false;
            }
        };

        // The check and the set are not one atomic step; they only keep repeated calls from
        // submitting a second loop.
        if (!isRunning){
            isRunning = true;
            GATATaskServerUtil.getTaskServerInstall().task(uploadRunnable);
        }
        else{
            GATALogUtil.d("GATASDK","upload server is running");
        }
    }

    public void pause(){
        GATALogUtil.d("GATASDK","stop upload server");
        // The loop sees this only after its current sleep and upload, so it stops at the end of
        // the pass. load is volatile, so the loop thread sees the change.
        this.load = false;
    }

    public void resume(){
        // Only sets the flag: if the loop is still sleeping it keeps running, but once it has
        // exited, startUploadServer must be called to start it again.
        this.load = true;
    }

    public void uploadImmediately(Context context, int dataType){
        // Passes an action of -1 to the three-argument overload.
        uploadImmediately(context, dataType, -1);
    }

    public void uploadImmediately(Context context, int dataType, int action){
        // Returns at once; the query and post run on the task server's thread.
        GATATaskServerUtil.getTaskServerInstall().task(new UploadRunnable(context, dataType, action));
    }

    public void uploadAll(){
        GATALogUtil.d("GATASDK","uploadAll");
        // Called by the periodic loop each pass, and can be called directly for an upload of every
        // unblocked type.
        GATATaskServerUtil.getTaskServerInstall().task(new UploadRunnable());
    }

    /**
     * Runs one upload pass: the no-argument constructor selects every unblocked type, the other
     * selects one data type and action from the given context.
     */
    private class UploadRunnable implements Runnable{

        private boolean isUploadAll = true;
        private Context context;
        private int dataType = -1;
        private int action = -1;

        public UploadRunnable(){
            this.isUploadAll = true;
        }

        public UploadRunnable(Context context, int dataType, int action){
            this.isUploadAll = false;
            this.context = context;
            this.dataType = dataType;
            this.action = action;
        }
        @Override
        public void run() {
            // wait up to about 10 seconds for a running upload to finish
            int timer = 0;
            // The counter runs from 0 through 10, so the wait is at most eleven one-second sleeps.
            while (isUploading && timer <= 10){
                ++timer;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Set whether the earlier upload cleared the flag or the wait ran out; every path
            // below must clear it again, through a blocked type, an empty result or the post's
            // onFinish.
            isUploading = true;

            if (isUploadAll){
                queryAllData();
            }
            else{
                querySingleData(context, dataType, action);
            }
        }
    }

    

//***************************************************************************************
//***************************************  供线程调用的上传方法     **************************
//***************************************************************************************
    
    private void queryAllData(){
        // Collects the records into a list of its own, which the success callback shrinks as
        // batches are deleted.
        List<GATAEventBean> allDatas = new ArrayList<GATAEventBean>();
        allDatas.clear();

        ArrayList<Integer> blockDataTypes = ConfigBean.getInstance().getBlockDataType();
        List<GATAEventBean> datas;
        if (dao == null){
            // Reopens the DAO from the context saved by startUploadServer if the field is still
            // unset.
            dao = DBEventDao.getinstall(mContext);
        }
        // With a block list, the query itself leaves out the blocked types; otherwise every stored
        // record is read.
        if (blockDataTypes!=null && blockDataTypes.size()!=0){
            // 执行SQLITE特殊查询
            datas = dao.SelectDataByDataTypeFilter(blockDataTypes);
        }
        else {
            datas = dao.SelectAllData();
        }

        // A null result leaves the list empty, and createUploadJson then clears isUploading.
        if (datas != null){
            allDatas.addAll(datas);
        }

        createUploadJson(allDatas);
    }

    private void querySingleData(Context context, int dataType, int action){
        DBEventDao dao = DBEventDao.getinstall(context);
        ArrayList<Integer> blockDataTypes = ConfigBean.getInstance().getBlockDataType();
        if (blockDataTypes != null && blockDataTypes.size()>0){
            boolean needBlock = false;
            // Each Integer is unboxed for the comparison, so values are compared; for example, a
            // block list of 3 and 10 with dataType 10 sets needBlock.
            for (int i = 0; i < blockDataTypes.size(); i++) {
                if (blockDataTypes.get(i) == dataType){
                    needBlock = true;
                    break;
                }
            }
            if (needBlock){
                //被加入到了不传的黑名单
                isUploading = false;
                return;
            }
        }
        // Reads the records of this type and action, where an action of -1 comes from the
        // two-argument uploadImmediately.
        GATAUploadUtil.getInstall().createUploadJson(dao.SelectDataByDataType(dataType,action));

    }

    private void createUploadJson(List<GATAEventBean> allDatas){
        if(allDatas != null && allDatas.size() != 0){
            JSONArray jsonArray = new JSONArray();

            GATALogUtil.d("GATASDK","selectDataSize : " + allDatas.size());

            // Read again for every batch, including chained ones, so a new limit takes effect from
            // the next batch.
            countPerTime = ConfigBean.getInstance().getPostLimit();

            // Serializes only the front of the list; with 45 records and a limit of 20, indices 0
            // to 19 are sent.
            for (int i = 0; i < allDatas.size()  && i < countPerTime; i++){
                BaseBean baseBean = null;
                GATAEventBean gaeaEventBean = allDatas.get(i);
                int dataType = -1;
                try {

                    GATALogUtil.d("GATASDK","getDataType : " + gaeaEventBean.getDataType());
                    // Types not listed here, such as 2 or 9, leave baseBean null, so the record is
                    // not serialized but still lies within the sent count and is deleted when the
                    // post succeeds.
                    switch (gaeaEventBean.getDataType()){
                        case 0:
                            // game start
                            baseBean = new GameStartBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 0;
                            break;

                        case 1:
                            // login
                            baseBean = new LoginBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 1;
                            break;

                        case 3:
                            // recharge
                            baseBean = new RechargeBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 3;
                            break;

                        case 4:
                            // task begin
                            baseBean = new TaskBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 4;
                            break;

                        case 5:
                            // task done
                            baseBean = new TaskBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 5;
                            break;

                        case 6:
                            // level_up
                            baseBean = new LoginBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 6;
                            break;

                        case 7:
                            // PVP_WIN
                            baseBean = new LoginBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 6;
                            break;

                        case 8:
                            // PVP_LOSE
                            baseBean = new LoginBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 6;
                            break;

                        case 10:
                            // EVENT
                            baseBean = new MyEventBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 10;
                            break;

                        case 11:
                            // MOBA_JOIN
                            baseBean = new MobaBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 11;
                            break;

                        case 12:
                            // MOBA_QUIT
                            baseBean = new MobaBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 12;
                            break;

                        case 13:
                            // COIN_GET
                            baseBean = new CoinBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 13;
                            break;

                        case 14:
                            // COIN_RUN
                            baseBean = new CoinBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 14;
                            break;

                        case 15:
                            // COIN_CONSUME
                            baseBean = new CoinBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 15;
                            break;

                        case 16:
                            // ITEM_GET
                            baseBean = new ItemBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 16;
                            break;

                        case 17:
                            // ITEM_USE
                            baseBean = new ItemBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 17;
                            break;

                        case 18:
                            // ITEM_CONSUME
                            baseBean = new ItemBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 18;
                            break;

                        case 19:
                            // CYCLE
                            baseBean = new CycleBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 19;
                            break;

                        case 20:
                            // ping server
                            baseBean = new PingServerBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 20;
                            break;

                        case 21:
                            // GATA login
                            baseBean = new GATALoginBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 21;
                            break;
                        case 100:
                            // device token
                            baseBean = new  DeviceTokenBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 100;
                            break;
                        case 101:
                            // push message open
                            baseBean = new PushMessageOpenBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 101;
                            break;
                        case 102:
                            // push message close control
                            baseBean = new PushMessageOpenBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 102;
                            break;
                        case 400:
                            // global error
                            baseBean = new ErrBean();
                            baseBean.initBean(gaeaEventBean);
                            dataType = 400;
                            break;
                    }

                    if (baseBean != null){
                        JSONObject data = new JSONObject(baseBean.getjson());
                        // put replaces any dataType key the bean's own JSON may carry, so the
                        // server receives the value chosen in the switch.
                        data.put("dataType",dataType);
                        jsonArray.put(data);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    //try catch 到错误进行后台告警
                    RequestParams params = new RequestParams();
                    // quote escapes the bean's JSON, so it is embedded as a string inside the
                    // report, which is sent as dataType 400 with a plain handler that does not
                    // touch isUploading.
                    String errJson = "{\"dataType\":400,\"content\":" + JSONObject.quote(baseBean.getjson()) + "}";
                    params.put("content",errJson );

                    this.post(GATAConstant.HOST, params, new HCKHttpResponseHandler());
                }
            }

            // Posts even if every record was skipped, possibly as an empty array, so that success
            // still deletes the batch and onFinish releases the flag.
            uploadToServer(allDatas, jsonArray.toString());
        }
        else{
            // With nothing to post, no callback will arrive, so the flag is released here.
            isUploading = false;
        }
    }

    private void uploadToServer(final List<GATAEventBean> allDatas, final String data){
        final RequestParams params = new RequestParams();
        // The whole JSON array goes in one form parameter named content.
        params.put("content", data);

        // The size of the batch just serialized, kept for this post's own success callback.
        final int sent = countPerTime;
        this.post(GATAConstant.HOST, params, new HCKHttpResponseHandler() {
            // Set when onSuccess chains the next batch, whose own onFinish then releases the flag.
            private boolean chained = false;

            @Override
            public void onSuccess(int statusCode, String content) {
                // Collects the records to delete from both the database and the in-memory list.
                List<GATAEventBean> needDelDatas = new ArrayList<GATAEventBean>();
                // On success the first sent records (the batch just serialized) are deleted, so a
                // later change of countPerTime does not change this count. Example: 45 pending
                // with a limit of 20 deletes 20 and leaves 25.
                if (allDatas.size() >= sent){
                    needDelDatas.addAll(allDatas.subList(0,sent));
                }
                else {
                    needDelDatas.addAll(allDatas);
                }


                // Reopens the DAO if the field is unset, from the context saved by
                // startUploadServer.
                if(dao == null)
                    dao = DBEventDao.getinstall(mContext);

                dao.delAllData(needDelDatas);
                //递归发送
                allDatas.removeAll(needDelDatas);
                GATALogUtil.d("GATASDK","postJson : " + data);
                // With 25 left after the first batch and a limit of 20, the chain posts 20 and
                // then 5; the post of 5 leaves nothing, so its onFinish clears the flag.
                if (allDatas.size() > 0){
                    chained = true;
                    createUploadJson(allDatas);
                }
                super.onSuccess(statusCode, content);
            }

            @Override
            public void onFailure(Throwable error, String content) {
                // Nothing is deleted on failure, so the records stay stored and are sent again on
                // the next pass.
                super.onFailure(error, content);
                GATALogUtil.d("GATASDK","postJson err : " + content);
            }

            @Override
            public void onFinish(String url) {
                super.onFinish(url);
                // This is the only place a successful post releases the upload flag, so it must
                // run for success and failure alike. After a chained batch the flag stays set until
                // the last batch's onFinish.
                if (!chained){
                    isUploading = false;
                }
                GATALogUtil.d("GATASDK","postJson onFinish");
            }
        });
    }
    
}
