/*
 * Shows the agent's cancelled orders. On view creation it reads the stored unique_id and requests
 * the cancel list for it. The reply is parsed into a list of string maps that the inner adapter
 * shares by reference, and the total is shown in the count view. While binding each row, the
 * adapter reformats the UTC timestamp into Dhaka local time. It also fires a second request per
 * row that turns the note id into a retailer name. The adapter must be attached before loadData
 * runs, because the response handler calls notifyDataSetChanged on it.
 */
package com.zenrenia.fulusagentpanel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class Cancel_Item_Show_Fragment extends Fragment {
    /**
     * Backing store shared with the adapter by reference. loadData clears and refills this same
     * instance rather than replacing it, so the adapter sees every change without being rebuilt.
     */
    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
    TextView count;
    RecyclerView recyclerView;
    MY_Adapter myAdapter;

    public Cancel_Item_Show_Fragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cancel__item__show, container, false);

        count = view.findViewById(R.id.count);
        recyclerView = view.findViewById(R.id.recycelview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter has to exist before loadData is called, since the asynchronous response
        // handler calls notifyDataSetChanged on it.
        myAdapter = new MY_Adapter(arrayList);
        recyclerView.setAdapter(myAdapter);
        loadData();
        return view;
    }

    private void loadData() {
        // Skips the request when the fragment is not attached, because reading preferences and
        // getting the request queue both need the activity.
        if (!isAdded() || getActivity() == null) return;
        SharedPreferences prefs = getActivity().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
        // An unset id falls back to the empty string, so the request is still sent with an empty
        // note parameter.
        String uniqid = prefs.getString("unique_id", "");

        // The agent's unique_id goes out as the note parameter, together with status=cancel.
        String url = ServerRoots.api() + "Agent/get_all_paid_and_cancel_data.php?status=cancel&note="+uniqid;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    if (!isAdded() || getActivity() == null) return; // Fragment detach থাকলে return
                    // Clearing before parsing means a failed or non-success reply leaves an empty
                    // list instead of the previous rows. The immediate notify keeps the
                    // RecyclerView in step with the emptied list.
                    arrayList.clear();
                    myAdapter.notifyDataSetChanged();
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // getString throws if status is absent. That exception is caught below,
                        // and the list stays empty.
                        if (jsonResponse.getString("status").equals("success")) {
                            JSONArray dataArray = jsonResponse.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject dataObject = dataArray.getJSONObject(i);
                                HashMap<String, String> hashMap = new HashMap<>();


                                // The optString defaults keep every key present, so the adapter
                                // never reads a missing field. Only name gets a visible
                                // placeholder, N/A.
                                hashMap.put("name", dataObject.optString("name", "N/A"));
                                hashMap.put("uniqueId", dataObject.optString("uniqueId", ""));
                                hashMap.put("amount", dataObject.optString("amount", ""));
                                hashMap.put("operator", dataObject.optString("operator", ""));
                                hashMap.put("tnxId", dataObject.optString("tnxId", ""));
                                hashMap.put("status", dataObject.optString("status", ""));
                                hashMap.put("paidBy", dataObject.optString("paidBy", ""));
                                hashMap.put("note",dataObject.optString("note", ""));
                                hashMap.put("created_at",dataObject.optString("created_at", ""));



                                // A row may carry the phone under customer_phoneNumber or under
                                // phoneNumber. The first wins when present, and either is stored
                                // under the single key phoneNumber that the adapter reads.
                                if (dataObject.has("customer_phoneNumber")) {

                                    hashMap.put("phoneNumber", dataObject.optString("customer_phoneNumber", ""));

                                } else {

                                    hashMap.put("phoneNumber", dataObject.optString("phoneNumber", ""));
                                }
                                arrayList.add(hashMap);
                            }
                            // The count is updated only on success. For example, three objects in
                            // data give Total Order: 3.
                            count.setText("Total Order: " + arrayList.size());
                            myAdapter.notifyDataSetChanged();
                        } else {
                            Log.d("Response", "Failed to fetch data.");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    error.printStackTrace();
                });

        // The call is asynchronous, so the list is filled some time after onCreateView has
        // returned the view.
        ServerRoots.queue(getActivity()).add(stringRequest);
    }

    // --- Adapter ---
    private class MY_Adapter extends RecyclerView.Adapter<MY_Adapter.MY_View_Holder> {
        /**
         * Same list instance as the fragment's arrayList, not a copy.
         */
        private final ArrayList<HashMap<String, String>> dataList;

        public MY_Adapter(ArrayList<HashMap<String, String>> dataList) {
            this.dataList = dataList;
        }

        @NonNull
        @Override
        public MY_View_Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.paid_item_show_design, parent, false);
            return new MY_View_Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MY_View_Holder holder, int position) {
            HashMap<String, String> currentItem = dataList.get(position);
            holder.phoneNumberText.setText(currentItem.get("phoneNumber"));
            holder.operatorText.setText(currentItem.get("operator"));
            holder.amountText.setText(currentItem.get("amount"));
            holder.name.setText(currentItem.get("name"));
            holder.statusText.setText(currentItem.get("status"));
            // A timestamp that fails to parse is shown as received, because formatDatetime returns
            // its input on any exception.
            holder.dateText.setText(formatDatetime(currentItem.get("created_at")));
            holder.tnxid.setText(currentItem.get("tnxId"));
            holder.paidBy.setText(currentItem.get("paidBy"));
            holder.uniq_id.setText(currentItem.get("uniqueId"));
            // The note field holds a retailer id. The name arrives asynchronously from loadName
            // and is then written into this holder. If the lookup fails, the note view keeps
            // whatever text it already had.
            loadName(currentItem.get("note"), name -> holder.note.setText(name));
        }

        @Override
        public int getItemCount() { return dataList.size(); }

        class MY_View_Holder extends RecyclerView.ViewHolder {
            TextView phoneNumberText, operatorText, amountText, name, statusText, dateText, tnxid, paidBy, note,uniq_id;


            public MY_View_Holder(@NonNull View itemView) {
                super(itemView);
                phoneNumberText = itemView.findViewById(R.id.phoneNumber);
                operatorText = itemView.findViewById(R.id.operator);
                amountText = itemView.findViewById(R.id.amount);
                name = itemView.findViewById(R.id.name);
                statusText = itemView.findViewById(R.id.status);
                dateText = itemView.findViewById(R.id.date);
                tnxid = itemView.findViewById(R.id.tnxid);
                paidBy = itemView.findViewById(R.id.paidBy);
                // The looked-up retailer name for the note goes into the view with id retailer.
                note = itemView.findViewById(R.id.retailer);
                uniq_id = itemView.findViewById(R.id.uniqid);
            }
        }
    }

    // --- Callback Interface ---
    public interface NameCallback {
        /**
         * Invoked only when the reply has status success and a data.name. Errors and other
         * statuses never call it.
         */
        void onNameReceived(String name);
    }

    // --- Retailer Name Check ---
    private void loadName(String note, NameCallback callback) {
        // Returns without sending a request when detached, so the callback is never invoked in
        // that case.
        if (!isAdded() || getActivity() == null) return;

    // The note is passed unchanged as the unic_id parameter.
    String url = ServerRoots.api() + "Retailer/Get_all_user_info.php?unic_id=" + note;

    StringRequest stringRequest = new StringRequest(Request.Method.GET, url, response -> {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            if (jsonResponse.getString("status").equals("success")) {
                JSONObject dataObject = jsonResponse.getJSONObject("data");
                // getString throws if name is missing. The exception is caught below and no
                // callback is made.
                String name = dataObject.getString("name");
                callback.onNameReceived(name);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }, error -> {});
            ServerRoots.queue(getActivity()).add(stringRequest);
}



    /**
     * Reads a timestamp in yyyy-MM-dd HH:mm:ss as UTC and renders it in Asia/Dhaka time with a
     * 12-hour clock. For example, 18:30:00 UTC becomes 12:30 AM of the next day at Dhaka's
     * six-hour offset. Null or malformed input throws inside the try and is returned unchanged, so
     * null yields null.
     */
    public String formatDatetime(@Nullable String createdAtUtc) {
        try {
            // UTC প্যাটার্ন তৈরি করুন
            DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

            // string → LocalDateTime এ কনভার্ট করুন
            LocalDateTime utcDateTime = LocalDateTime.parse(createdAtUtc, inputFormatter);

            // LocalDateTime কে UTC জোনের সাথে ZonedDateTime তৈরি করুন
            ZonedDateTime utcZoned = utcDateTime.atZone(ZoneId.of("UTC"));

            // এবার ঢাকার জন্য জোন নির্ধারণ করুন
            ZonedDateTime dhakaZoned = utcZoned.withZoneSameInstant(ZoneId.of("Asia/Dhaka"));

            // AM/PM এবং 12-ঘণ্টার ফরম্যাট সেট করুন
            DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("MMM dd, yyyy hh:mm a");

            // ফর্ম্যাট এবং ফেরত দিন
            return dhakaZoned.format(outputFormatter);
        } catch (Exception e) {
            e.printStackTrace();
            return createdAtUtc; // ব্যর্থ হলে মূল স্ট্রিং ফেরত দেবে
        }
    }
}
