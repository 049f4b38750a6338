/*
 * Lists pending retailer payment orders and lets the agent mark each one paid or cancelled.
 * loadData fetches every row of the payment table and parses it on a background thread. It then
 * swaps the rows into the shared arrayList on the UI thread. Each row's submit and cancel buttons
 * check the typed transaction id and the stored account status, send an update request and remove
 * the row at once. They also send a notification request with the row's token, and putBack
 * reinserts the row if the update request fails. Server replies appear through showDialog, and
 * timestamps pass through formatDatetime, which converts UTC to Asia/Dhaka time.
 */
package com.zenrenia.fulusagentpanel;

import static android.content.Context.MODE_PRIVATE;

import android.annotation.SuppressLint;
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

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Payment_Fragment extends Fragment {

    RecyclerView recyclerView;
   ArrayList<HashMap<String,String>> arrayList = new ArrayList<>();
   /**
    * The adapter is built at field initialisation around this same list instance. loadData and the
    * click handlers must change the list in place so the adapter sees each update.
    */
   MY_Adapter myAdapter = new MY_Adapter(arrayList);

   TextView count;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_payment,container,false);

        recyclerView = view.findViewById(R.id.recycelview);
        count = view.findViewById(R.id.count);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(myAdapter);

        loadData();

      return view;
    }

    private void loadData() {
        // The request asks for every row of the payment table, and no agent id is sent with it.
        String url = ServerRoots.app() + "Agent/Get_All_Data.php?table_name=fulus_retailer_payment";

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> new Thread(() -> {
                    ArrayList<HashMap<String, String>> tempList = new ArrayList<>();
                    try {
                        // Any reply that is not a JSON array, or any row missing one of the keys
                        // read below, throws JSONException. All rows parsed so far are then
                        // discarded, the "No Order Pending" toast appears, and the current list
                        // stays as it was.
                        JSONArray jsonArray = new JSONArray(response);

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            HashMap<String, String> hashMap = new HashMap<>();
                            hashMap.put("id", jsonObject.getString("id"));
                            hashMap.put("name", jsonObject.getString("name"));
                            hashMap.put("uniqueId", jsonObject.getString("uniqueId"));
                            hashMap.put("deviceId", jsonObject.getString("deviceId"));
                            hashMap.put("customer_phoneNumber", jsonObject.getString("customer_phoneNumber"));
                            hashMap.put("amount", jsonObject.getString("amount"));
                            hashMap.put("operator", jsonObject.getString("operator"));
                            hashMap.put("status", jsonObject.getString("status"));
                            hashMap.put("created_at", jsonObject.getString("created_at"));
                            hashMap.put("token", jsonObject.getString("token"));

                            tempList.add(hashMap);
                        }

                        // This check runs on the background thread. requireActivity throws
                        // IllegalStateException once the fragment is detached, so it is called
                        // only after isAdded.
                        if (isAdded()) {
                            requireActivity().runOnUiThread(() -> {
                                // Clear followed by addAll replaces the contents but keeps the
                                // same list object the adapter holds.
                                arrayList.clear();
                                arrayList.addAll(tempList);
                                myAdapter.notifyDataSetChanged();

                                count.setText("Total Order: "+arrayList.size());

                            });
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (isAdded()) {
                            requireActivity().runOnUiThread(() ->
                                    Toast.makeText(requireActivity(), "No Order Pending", Toast.LENGTH_SHORT).show());
                        }
                    }
                }).start(),
                error -> {
                    // Always check if the Activity is still attached
                    error.printStackTrace();
                    // Volley calls the error listener on the main thread, so the toast can be
                    // shown without runOnUiThread.
                    if (isAdded()) {
                        Toast.makeText(requireActivity(), "Network Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });

        // requireActivity throws if the fragment is not attached. onCreateView calls this while
        // the fragment is attached.
        ServerRoots.queue(requireActivity()).add(stringRequest);
    }



    private class MY_Adapter extends RecyclerView.Adapter<MY_Adapter.MY_View_Holder>{

        private final ArrayList<HashMap<String,String>> dataList;

        public MY_Adapter(ArrayList<HashMap<String,String>> dataList){
            this.dataList = dataList;
        }

        @NonNull
        @Override
        public MY_View_Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_order_item_show_design, parent, false);
            return new MY_View_Holder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull MY_View_Holder holder, int position) {
            // Get the current item data from the data list
            HashMap<String,String> currentItem = dataList.get(position);

            // Bind the data to the TextViews
            holder.phoneNumberText.setText(currentItem.get("customer_phoneNumber"));
            holder.operatorText.setText(currentItem.get("operator"));
            holder.amountText.setText(currentItem.get("amount"));
            holder.retailer_name.setText(currentItem.get("name"));
            holder.statusText.setText(currentItem.get("status"));
            String formattedDate = formatDatetime(currentItem.get("created_at"));
            holder.dateText.setText(formattedDate);
            // Holders are reused across rows, so both inputs are emptied on every bind. Otherwise
            // text typed for one order would appear under another.
            holder.inputField.setText("");
            holder.inputLast4digit.setText("");

            // Handle Submit Button Click
            String id = currentItem.get("id");
            // The click lambdas below capture id, token and currentItem from this bind. They do
            // not capture the row position, which is read afresh at click time.
            String token = currentItem.get("token");


            SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("UserPrefs",MODE_PRIVATE);
            String uniqueId = sharedPreferences.getString("unique_id","");
            // user_status is read when the row is bound, so a change to the stored status takes
            // effect only on the next bind.
            String user_status = sharedPreferences.getString("user_status","");


            holder.btnSubmit.setOnClickListener(v -> {
                if (!isAdded()) return;
                String tnxId = holder.inputField.getText().toString().trim();
                String last4digit = holder.inputLast4digit.getText().toString().trim();

                // A transaction id is required, while the last four digits may be left empty and
                // are sent as an empty parameter.
                if (tnxId.isEmpty()){
                    Toast.makeText(requireActivity(), "Please Enter Tnx Id", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (user_status.equals("inactive")){
                    Toast.makeText(requireActivity(), "Your Account is Inactive", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The position is read at click time because earlier removals shift rows. It is
                // NO_POSITION while the holder is being removed or is not yet laid out.
                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) return;

                // The notification request has no listeners, so its result is ignored. It is sent
                // before the update and goes out whether or not the update later succeeds.
                String url = ServerRoots.app() + "Admin/Firebase/firebase.php?token="+token+"&title=Payment Paid Successful &body="+ currentItem.get("amount") +" ৳";
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url, null, null);
                ServerRoots.queue(requireActivity()).add(stringRequest);

                // tnxId and last4digit are Uri-encoded, while id and the agent's unique_id are
                // appended as they are. The agent id travels in the note parameter.
                String updateUrl = ServerRoots.app() + "Agent/user_payment_update.php?id="+id+"&tnxId="+Uri.encode(tnxId)+"&paidBy="+Uri.encode(last4digit)+"&note="+uniqueId+"&status=paid";
                StringRequest updateRequest = new StringRequest(Request.Method.GET, updateUrl,
                        response -> {

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String server_response = jsonObject.getString("status");
                                // The dialog title is whatever status string the server returns,
                                // and the description is fixed.
                                showDialog(server_response,"Transaction successful.");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        },
                        error -> putBack(adapterPosition, currentItem));
                // On a network or HTTP error the listener calls putBack with the position and map
                // captured at click time.
                ServerRoots.queue(requireActivity()).add(updateRequest);




                // Remove item from ArrayList and notify adapter
                arrayList.remove(adapterPosition);
                // The row is removed right after the request is queued, before any reply arrives.
                // For example, submitting row 2 of 5 leaves 4 rows, and the old rows 3 to 5 move
                // up one place.
                notifyItemRemoved(adapterPosition);

            });

            // Handle Cancel Button Click
            holder.btnCancel.setOnClickListener(v -> {
                if (!isAdded()) return;
                String tnxId = holder.inputField.getText().toString().trim();
                String last4digit = holder.inputLast4digit.getText().toString().trim();
                if (tnxId.isEmpty()){
                    Toast.makeText(requireActivity(), "Please Enter Note", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (user_status.equals("inactive")){
                    Toast.makeText(requireActivity(), "Your Account is Inactive", Toast.LENGTH_SHORT).show();
                    return;
                }

                int adapterPosition = holder.getAdapterPosition();
                if (adapterPosition == RecyclerView.NO_POSITION) return;

                // Cancel uses the same update endpoint with status=cancel. The text the prompt
                // calls a note is sent in the tnxId parameter.
                String updateUrl = ServerRoots.app() + "Agent/user_payment_update.php?id="+id+"&tnxId="+Uri.encode(tnxId)+"&paidBy="+Uri.encode(last4digit)+"&note="+uniqueId+"&status=cancel";
                StringRequest updateRequest = new StringRequest(Request.Method.GET, updateUrl,
                        response -> {


                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String server_response = jsonObject.getString("status");
                                showDialog(server_response,"Transaction Cancel.");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        },
                        error -> putBack(adapterPosition, currentItem));
                ServerRoots.queue(requireActivity()).add(updateRequest);


                // The row is removed right away here as well, and it comes back only through
                // putBack if the request errors.
                arrayList.remove(adapterPosition);
                notifyItemRemoved(adapterPosition);

                // This notification is sent after the removal and, like the submit one, has no
                // listeners.
                String url = ServerRoots.app() + "Admin/Firebase/firebase.php?token="+token+"&title=Payment Cancel &body="+ currentItem.get("amount") +" ৳";
                StringRequest stringRequest = new StringRequest(Request.Method.GET, url, null, null);
                ServerRoots.queue(requireActivity()).add(stringRequest);
            });
        }


        /** The server never recorded it: the row comes back to the list and the agent is told. */
        private void putBack(int position, HashMap<String, String> item) {
            // Other rows may have been removed since the click, so the index is clamped to the
            // list size. For example, position 4 with only 2 rows left reinserts at index 2, the
            // end. Without the clamp, add would throw IndexOutOfBoundsException.
            int back = Math.min(position, dataList.size());
            dataList.add(back, item);
            notifyItemInserted(back);
            // The toast needs an attached activity, while the list and adapter are updated either
            // way.
            if (isAdded()) Toast.makeText(requireActivity(), "Error", Toast.LENGTH_SHORT).show();
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        class MY_View_Holder extends RecyclerView.ViewHolder{

            TextView phoneNumberText, operatorText,amountText,retailer_name, statusText, dateText;
            EditText  inputField, inputLast4digit;
            /**
             * The submit and cancel controls are TextViews with click listeners.
             */
            TextView btnCancel, btnSubmit;
            MY_View_Holder(@NonNull View itemView) {

                super(itemView);
                phoneNumberText = itemView.findViewById(R.id.phoneNumberText);
                operatorText = itemView.findViewById(R.id.operatorText);
                amountText = itemView.findViewById(R.id.amountText);
                retailer_name = itemView.findViewById(R.id.retailer_name);
                statusText = itemView.findViewById(R.id.statusText);
                dateText = itemView.findViewById(R.id.dateText);
                inputField = itemView.findViewById(R.id.inputField);
                inputLast4digit = itemView.findViewById(R.id.inputLast4digit);
                btnCancel = itemView.findViewById(R.id.btnCancel);
                btnSubmit = itemView.findViewById(R.id.btnSubmit);
            }
        }
    }

    /**
     * Returns without showing anything once the fragment is detached, because requireActivity
     * would otherwise throw. The layout is inflated with a null parent, since the AlertDialog
     * supplies its own window through setView.
     */
    private void showDialog(String success, String desc) {
        if (!isAdded()) return;
        // Inflate custom layout for the dialog
        @SuppressLint("InflateParams")
        View customView = LayoutInflater.from(requireActivity()).inflate(R.layout.custome_alert_dailoag, null);

        // Create the dialog
        AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setView(customView)
                .create();

        // Setup views
        TextView dialogTitle = customView.findViewById(R.id.dailoag_title);
        TextView dialogDesc = customView.findViewById(R.id.dailoag_describcation);
        // These ids must exist in the custom layout, or findViewById returns null and the setText
        // calls below fail.
        Button btnClose = customView.findViewById(R.id.btn_close);

        // Set title and description texts
        dialogTitle.setText(success);
        dialogDesc.setText(desc);

        // Close button listener
        btnClose.setOnClickListener(v -> dialog.dismiss());

        // Show dialog
        dialog.show();
    }
    /**
     * Reads yyyy-MM-dd HH:mm:ss as UTC and shifts it to Asia/Dhaka, six hours ahead. For example,
     * 21:15:00 UTC becomes 03:15 AM on the next day in the form MMM dd, yyyy hh:mm a.
     */
    public String formatDatetime(String createdAtUtc) {
        try {
            // Define input format to match your datetime (yyyy-MM-dd HH:mm:ss)
            DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

            // Parse the UTC datetime
            LocalDateTime utcDateTime = LocalDateTime.parse(createdAtUtc, inputFormatter);

            // Convert to Dhaka time
            ZonedDateTime utcZoned = utcDateTime.atZone(ZoneId.of("UTC"));
            ZonedDateTime dhakaZoned = utcZoned.withZoneSameInstant(ZoneId.of("Asia/Dhaka"));

            // Define output format
            DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("MMM dd, yyyy hh:mm a");

            // Return formatted string
            return dhakaZoned.format(outputFormatter);

        } catch (Exception e) {
            e.printStackTrace();
            // Text that cannot be parsed, including null, is returned unchanged, so a null input
            // gives a null result.
            return createdAtUtc; // Return original string if formatting fails
        }
    }
}
