/*
 * Shows a sales ranking list that can be switched between three ranking types with tab buttons.
 * Each tab sets rankType, clears the rows and calls loadRank. loadRank posts a signed request on a
 * worker thread and remembers which type it asked for. On the UI thread the answer is used only if
 * that type is still selected, and showRank then rebuilds the list with a new adapter.
 */
package com.example.kyle.yixinu_jinxiao_v1.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import com.example.kyle.yixinu_jinxiao_v1.R;
import com.example.kyle.yixinu_jinxiao_v1.adapter.CommonListAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaleRankActivity extends CommonActivity {
    private Context context;

    /**
     * Replaced by a new adapter on every showRank call instead of being refreshed.
     */
    public BaseAdapter adapter = null;
    public ArrayList<GoodsItem> rankItems=new ArrayList<>();

    /**
     * Holds the selected ranking type, sent as "r"; the default "1" matches the tab on R.id.button
     * that onCreate loads first.
     */
    public String rankType="1";

    /**
     * Maps button4 to "3", button2 to "2" and button to "1". Each tap clears the rows and starts a
     * new request even if one is still pending.
     */
    public void initTabs(){
        Button btn1=(Button)findViewById(R.id.button4);
        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rankType="3";
                rankItems=new ArrayList<>();
                loadRank();
            }
        });
        Button btn2=(Button)findViewById(R.id.button2);
        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rankType="2";
                rankItems=new ArrayList<>();
                loadRank();
            }
        });
        Button btn3=(Button)findViewById(R.id.button);
        btn3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rankType="1";
                rankItems=new ArrayList<>();
                loadRank();
            }
        });

    }
    /**
     * Appends one GoodsItem per JSON object to rankItems, then attaches a new adapter over the
     * whole list.
     */
    public void showRank(JSONArray data){
        ListView listView=(ListView)findViewById(R.id.goodslist);
        try {
            // A missing or malformed field ends the loop; rows parsed before it are still shown.
            for (int i=0;i<data.length();i++){
                JSONObject jobj=data.getJSONObject(i);
                int goodsid=jobj.getInt("id");
                GoodsItem item=new GoodsItem(jobj.getString("goodsname"),goodsid,jobj.getString("nums"),
                        jobj.getString("total"));
                rankItems.add(item);
            }
        }catch (Exception e){

        }
        adapter= new CommonListAdapter<GoodsItem>(rankItems, R.layout.item_list5) {
            @Override
            public void convert(ViewHolder holder, final GoodsItem item) {
                holder.setText(R.id.textView16,item.getName());
                holder.setText(R.id.textView17,item.getInfo());
                holder.setText(R.id.textView18,item.getDetail());

            }
        };
        listView.setAdapter(adapter);
    }
    /**
     * Builds clerk_id, the type, mchid and rand into a signed form posted to /app/sale_rank, and
     * shows the progress dialog until either callback dismisses it.
     */
    public void loadRank(){
        showProgressDialog();
        new Thread(){
            @Override
            public void run() {

                String clerk_id= Integer.toString(preferences.getInt("clerk_id",0));
                String rand= getTime();
                String mchid= preferences.getString("mchid","0");
                // The type is captured when the request is built, so the answer can later be
                // checked against the tab selected by then.
                final String type=rankType;
                HashMap<String,String> params=new HashMap<String, String>();
                params.put("clerk_id",clerk_id);
                params.put("r",type);
                params.put("mchid",mchid);
                params.put("rand",rand);
                String sign=makeSign(params);

                OkHttpClient client = new OkHttpClient();

                FormBody.Builder builder=new FormBody.Builder();
                builder.add("clerk_id",clerk_id);
                builder.add("r",type);
                builder.add("mchid",mchid);
                builder.add("rand",rand);
                builder.add("sign",sign);

                FormBody body = builder.build();

                Request request = new Request.Builder()
                        .url(apiurl+"/app/sale_rank")
                        .post(body)
                        .build();
                Call call = client.newCall(request);
                call.enqueue(new Callback() {

                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dissmissProgressDialog();
                                Toast.makeText(context, "网络错误！", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        final String rep=response.body().string();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Closed first, so the dialog goes away even if parsing fails.
                                dissmissProgressDialog();
                                try {
                                    JSONObject jobj=new JSONObject(rep);
                                    int errcode=jobj.getInt("errcode");
                                    String errmsg=jobj.getString("errmsg");
                                    if(errcode==0){
                                        // For example, tapping button2 (type "2") and then button4
                                        // (type "3") before the first answer arrives means the "2"
                                        // answer is dropped, while its dialog is still dismissed.
                                        JSONArray data=jobj.getJSONArray("data");
                                        // Only the answer for the tab shown now fills the list,
                                        // and it replaces rows from an earlier answer.
                                        if (type.equals(rankType)) {
                                            rankItems=new ArrayList<>();
                                            showRank(data);
                                        }
                                    }else{
                                        Toast.makeText(context, errmsg, Toast.LENGTH_SHORT).show();
                                    }

                                }catch (Exception e){
                                    e.printStackTrace();
                                }



                            }
                        });
                    }
                });
            }
        }.start();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sale_rank);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("销量排行");
        setSupportActionBar(toolbar);
        // context is needed by the callbacks, so it is set before the first loadRank.
        context=this;
        initTabs();
        loadRank();


    }

}
