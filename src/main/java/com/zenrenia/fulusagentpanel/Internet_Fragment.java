/*
 * Lists internet-pack orders and lets the agent settle each one. loadData fetches one table as a
 * bare JSON array, parses it into a temporary list, and copies that into the list the adapter
 * shares. Each row's submit or cancel button first checks the typed text and the stored account
 * status. It then sends an update marking the order paid or cancel, along with a local time label
 * and the agent's unique_id, and sends a push request with the row's token. The row is removed at
 * once and reinserted by putBack only if the update request errors. A reply that parses opens
 * showDialog with the returned status.
 */
package com.zenrenia.fulusagentpanel;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Internet_Fragment extends Fragment {
    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();
    RecyclerView recyclerView;
    /**
     * The adapter is built when the field is initialised and holds this same list. A recreated
     * view therefore reattaches the same adapter and rows, and loadData refreshes the list in
     * place.
     */
    MY_Adapter myAdapter = new MY_Adapter(arrayList);
    TextView count;

    public Internet_Fragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_internet, container, false);

        recyclerView = view.findViewById(R.id.recycelview);
        count = view.findViewById(R.id.count);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(myAdapter);
        loadData();
        return view;
    }

    private void loadData() {
        // No filter is sent, so every row of the named table is requested.
        String url = ServerRoots.api() + "Agent/Get_All_Data.php?table_name=fulus_user_internet_pack";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        // The reply must be a bare array. Anything else, including an object
                        // carrying an error, throws JSONException and shows the No Order Pending
                        // toast.
                        JSONArray jsonArray = new JSONArray(response);
                        ArrayList<HashMap<String, String>> tempList = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            HashMap<String, String> hashMap = new HashMap<>();
                            // getString throws on any missing key, so one incomplete object aborts
                            // the whole parse. The temporary list is then discarded, and the shown
                            // rows stay as they were.
                            hashMap.put("id", jsonObject.getString("id"));
                            hashMap.put("name", jsonObject.getString("name"));
                            hashMap.put("uniqueId", jsonObject.getString("uniqueId"));
                            hashMap.put("deviceId", jsonObject.getString("deviceId"));
                            // The server's phoneNumber is stored under customer_phoneNumber, which
                            // is the key the adapter reads.
                            hashMap.put("customer_phoneNumber", jsonObject.getString("phoneNumber"));
                            hashMap.put("amount", jsonObject.getString("amount"));
                            hashMap.put("operator", jsonObject.getString("operator"));
                            hashMap.put("status", jsonObject.getString("status"));
                            hashMap.put("created_at", jsonObject.getString("created_at"));
                            hashMap.put("token", jsonObject.getString("token"));

                            tempList.add(hashMap);
                        }

                        // Because parsing goes into tempList first, the shared list is touched
                        // only after the whole reply has parsed and only if the fragment is still
                        // attached.
                        if (!isAdded()) return; // Fragment detach থাকলে আর কিছু করো না
                        arrayList.clear();
                        arrayList.addAll(tempList);
                        myAdapter.notifyDataSetChanged();
                        count.setText("Total Order: " + arrayList.size());

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (isAdded()) Toast.makeText(requireActivity(), "No Order Pending", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (isAdded()) {
                        Toast.makeText(requireActivity(), "Failed to load data. Check internet.", Toast.LENGTH_SHORT).show();
                    }
                });

        // requireActivity throws when the fragment is detached. loadData is only called from
        // onCreateView, while the activity is present.
        ServerRoots.queue(requireActivity()).add(stringRequest);
    }

    /**
     * Returns silently when detached, since the dialog needs the activity. The layout is inflated
     * with a null parent because the dialog supplies its own container.
     */
    private void showDialog(String status, String message) {
        if (!isAdded()) return;

        View customView = LayoutInflater.from(requireActivity()).inflate(R.layout.custome_alert_dailoag, null);
        AlertDialog dialog = new AlertDialog.Builder(requireActivity()).setView(customView).create();

        TextView title = customView.findViewById(R.id.dailoag_title);
        TextView desc = customView.findViewById(R.id.dailoag_describcation);
        Button btnClose = customView.findViewById(R.id.btn_close);

        title.setText(status);
        desc.setText(message);
        btnClose.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Same UTC-to-Dhaka conversion as in the cancelled list. Unparseable or null input comes back
     * unchanged.
     */
    public String formatDatetime(@Nullable String createdAtUtc) {
        try {
            DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
            LocalDateTime utcDateTime = LocalDateTime.parse(createdAtUtc, inputFormatter);
            ZonedDateTime utcZoned = utcDateTime.atZone(ZoneId.of("UTC"));
            ZonedDateTime dhakaZoned = utcZoned.withZoneSameInstant(ZoneId.of("Asia/Dhaka"));
            DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("MMM dd, yyyy hh:mm a");
            return dhakaZoned.format(outputFormatter);
        } catch (Exception e) {
            e.printStackTrace();
            return createdAtUtc;
        }
    }

    private class MY_Adapter extends RecyclerView.Adapter<MY_Adapter.MY_View_Holder> {
        private final ArrayList<HashMap<String, String>> dataList;

        public MY_Adapter(ArrayList<HashMap<String, String>> dataList) {
            this.dataList = dataList;
        }

        @NonNull
        @Override
        public MY_View_Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_order_item_show_design2, parent, false);
            return new MY_View_Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MY_View_Holder holder, int position) {
            HashMap<String, String> currentItem = dataList.get(position);

            holder.phoneNumberText.setText(currentItem.get("customer_phoneNumber"));
            holder.operatorText.setText(currentItem.get("operator"));
            holder.amountText.setText(currentItem.get("amount"));
            holder.retailer_name.setText(currentItem.get("name"));
            holder.statusText.setText(currentItem.get("status"));
            holder.dateText.setText(formatDatetime(currentItem.get("created_at")));
            // Clears text typed into a recycled holder, so an entry made for an earlier row does
            // not carry over to this one.
            holder.inputField.setText("");

            String id = currentItem.get("id");
            String myToken = currentItem.get("token");
            // Preferences are read at bind time. The click handlers below use the values captured
            // here, so a status change only reaches rows bound after it.
            SharedPreferences prefs = requireActivity().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
            String uniqueId = prefs.getString("unique_id", "");
            String userStatus = prefs.getString("user_status", "");

            holder.btnSubmit.setOnClickListener(v -> {
                if (!isAdded()) return;

                String tnxId = holder.inputField.getText().toString().trim();
                if (tnxId.isEmpty()) {
                    Toast.makeText(requireActivity(), "Please Enter Tnx Id", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Only the exact value inactive blocks the action. An absent status reads as empty
                // and passes.
                if ("inactive".equals(userStatus)) {
                    Toast.makeText(requireActivity(), "Your Account is Inactive", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The position is read at click time rather than reusing the bind-time position,
                // because earlier removals shift rows. NO_POSITION means the holder is being
                // removed, and the click is dropped.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) return;

                // Device-local time as day-month-year with a 12-hour clock, sent inside paidBy
                // after the Paid time: label.
                String nowTime = new SimpleDateFormat("dd-MM-yyyy hh:mm a").format(new Date());
                String paidBy = "Paid time: " + nowTime;

                // tnxId and the time label are URL-encoded because they hold free text and spaces.
                // status=paid marks the order settled, and note carries the agent's unique_id.
                String updateUrl = ServerRoots.api() + "Agent/user_internet_update.php?id=" + id +
                        "&tnxId=" + Uri.encode(tnxId) + "&paidBy=" + Uri.encode(paidBy) + "&note=" + uniqueId + "&status=paid";

                ServerRoots.queue(requireActivity()).add(new StringRequest(Request.Method.GET, updateUrl,
                        response -> {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                showDialog(jsonObject.getString("status"), "Transaction successful.");
                            } catch (JSONException e) { e.printStackTrace(); }
                        }, error -> putBack(adapterPosition, currentItem)));

                String firebaseUrl = ServerRoots.api() + "Admin/Firebase/firebase.php?token=" + myToken +
                        "&title=Recharge Paid Successful &body=" + currentItem.get("amount") + " ৳";

                // With null listeners, the push request's reply and errors are both ignored.
                ServerRoots.queue(requireActivity()).add(new StringRequest(Request.Method.GET, firebaseUrl, null, null));

                // The row is removed before either request completes, so the list shrinks at once.
                // putBack undoes this if the update request errors.
                dataList.remove(adapterPosition);
                notifyItemRemoved(adapterPosition);
            });

            holder.btnCancel.setOnClickListener(v -> {
                if (!isAdded()) return;

                // Here the same input field serves as the cancellation note, and it is still sent
                // as the tnxId parameter.
                String tnxId = holder.inputField.getText().toString().trim();
                if (tnxId.isEmpty()) {
                    Toast.makeText(requireActivity(), "Please Enter Note", Toast.LENGTH_SHORT).show();
                    return;
                }
                if ("inactive".equals(userStatus)) {
                    Toast.makeText(requireActivity(), "Your Account is Inactive", Toast.LENGTH_SHORT).show();
                    return;
                }

                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) return;

                String nowTime = new SimpleDateFormat("dd-MM-yyyy hh:mm a").format(new Date());
                String cancelBy = "Cancel time: " + nowTime;

                // Matches the submit URL except for status=cancel and a Cancel time label in
                // paidBy.
                String cancelUrl = ServerRoots.api() + "Agent/user_internet_update.php?id=" + id +
                        "&tnxId=" + Uri.encode(tnxId) + "&paidBy=" + Uri.encode(cancelBy) + "&note=" + uniqueId + "&status=cancel";

                ServerRoots.queue(requireActivity()).add(new StringRequest(Request.Method.GET, cancelUrl,
                        response -> {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                showDialog(jsonObject.getString("status"), "Transaction Cancelled.");
                            } catch (JSONException e) { e.printStackTrace(); }
                        }, error -> putBack(adapterPosition, currentItem)));

                String firebaseUrl = ServerRoots.api() + "Admin/Firebase/firebase.php?token=" + myToken +
                        "&title=Internet Cancel &body=" + currentItem.get("amount") + " ৳";

                ServerRoots.queue(requireActivity()).add(new StringRequest(Request.Method.GET, firebaseUrl, null, null));

                // The same immediate removal as on submit, undone by putBack on error.
                dataList.remove(adapterPosition);
                notifyItemRemoved(adapterPosition);
            });
        }

        /** The server never recorded it: the row comes back to the list and the agent is told. */
        private void putBack(int position, HashMap<String, String> item) {
            // Clamps the index to the end of the list, because rows removed after this one may
            // have shortened it. For example, position 4 with 2 rows left inserts at index 2.
            int back = Math.min(position, dataList.size());
            dataList.add(back, item);
            notifyItemInserted(back);
            // The toast needs the activity, so it is skipped when the fragment is detached. The
            // row is still restored.
            if (isAdded()) Toast.makeText(requireActivity(), "Error", Toast.LENGTH_SHORT).show();
        }

        @Override
        public int getItemCount() { return dataList.size(); }

        class MY_View_Holder extends RecyclerView.ViewHolder {
            TextView phoneNumberText, operatorText, amountText, retailer_name, statusText, dateText;
            EditText inputField;
            /**
             * The two action controls are TextViews that act as buttons through the click
             * listeners set in onBindViewHolder.
             */
            TextView btnCancel, btnSubmit;

            public MY_View_Holder(@NonNull View itemView) {
                super(itemView);
                phoneNumberText = itemView.findViewById(R.id.phoneNumberText);
                operatorText = itemView.findViewById(R.id.operatorText);
                amountText = itemView.findViewById(R.id.amountText);
                retailer_name = itemView.findViewById(R.id.retailer_name);
                statusText = itemView.findViewById(R.id.statusText);
                dateText = itemView.findViewById(R.id.dateText);
                inputField = itemView.findViewById(R.id.inputField);
                btnCancel = itemView.findViewById(R.id.btnCancel);
                btnSubmit = itemView.findViewById(R.id.btnSubmit);
            }
        }
    }
}
