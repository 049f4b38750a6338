/*
 * Shows the paid records for the signed-in agent in a scrolling list. onCreateView connects a
 * RecyclerView to an adapter that shares the fragment's arrayList, then calls loadData. loadData
 * requests records with status=paid, filtered by the unique_id saved in the "UserPrefs"
 * preferences. Its response handler refills that shared list and sets the total count. While
 * binding each row, the adapter calls loadName to look up the name for that row's note id, and
 * writes the name into the row once the reply arrives. Timestamps pass through formatDatetime,
 * which reads them as UTC and shows them in Asia/Dhaka time.
 */
package com.zenrenia.fulusagentpanel;

import static android.content.Context.MODE_PRIVATE;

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

public class Paid_item_show_Fragment extends Fragment {

RecyclerView recyclerView;
MY_Adapter myAdapter;
/**
 * This same list instance is handed to MY_Adapter. loadData must therefore change it in place with
 * clear and add, because assigning a new list would leave the adapter showing the old one.
 */
ArrayList<HashMap<String,String>> arrayList = new ArrayList<>();

TextView count;
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_paid_item_show,container,false);

        count = view.findViewById(R.id.count);



        recyclerView = view.findViewById(R.id.recycelview);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter is created before loadData runs, so the response callback always has an
        // adapter to notify.
        myAdapter = new MY_Adapter(arrayList);
        recyclerView.setAdapter(myAdapter);

        loadData();

        return view;
    }

    private void loadData() {
        // Without an attached activity there are no preferences to read and no queue context, so
        // the request is skipped.
        if (!isAdded() || getActivity() == null) return;
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("UserPrefs",MODE_PRIVATE);
        // If no id is stored this is the empty string, and the request then goes out with an empty
        // note parameter.
        String uniqid = sharedPreferences.getString("unique_id","");
        String url = ServerRoots.app() + "Agent/get_all_paid_and_cancel_data.php?status=paid&note="+uniqid ;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    // Volley delivers the reply later on the main thread. By then the fragment may
                    // be detached, and returning here keeps its views from being updated.
                    if (!isAdded() || getActivity() == null) return;

                    // The list is cleared before parsing. A non-success status or a parse error
                    // therefore leaves the list empty, while the count text keeps its previous
                    // value.
                    arrayList.clear();
                    myAdapter.notifyDataSetChanged();
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        // getString throws JSONException when "status" is absent, and the catch
                        // below absorbs it.
                        String status = jsonResponse.getString("status");

                        if (status.equals("success")) {
                            JSONArray dataArray = jsonResponse.getJSONArray("data");

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject dataObject = dataArray.getJSONObject(i);

                                HashMap<String, String> hashMap = new HashMap<>();

                                // Add null checks and default values
                                hashMap.put("name", dataObject.optString("name", "N/A"));
                                // optString returns the given fallback for a missing key, so name
                                // falls back to "N/A" and the other fields to the empty string.
                                hashMap.put("uniqueId", dataObject.optString("uniqueId", ""));
                                hashMap.put("amount", dataObject.optString("amount", ""));
                                hashMap.put("operator", dataObject.optString("operator", ""));
                                hashMap.put("tnxId", dataObject.optString("tnxId", ""));
                                hashMap.put("status", dataObject.optString("status", ""));
                                hashMap.put("paidBy", dataObject.optString("paidBy", ""));
                                hashMap.put("note", dataObject.optString("note", ""));
                                hashMap.put("created_at", dataObject.optString("created_at", ""));

                                // Handle phone number fields
                                hashMap.put("phoneNumber",
                                        dataObject.has("customer_phoneNumber") ?
                                                dataObject.optString("customer_phoneNumber", "") :
                                                dataObject.optString("phoneNumber", ""));

                                // At this point phoneNumber holds customer_phoneNumber whenever
                                // that key exists, even with an empty value. Only when the key is
                                // absent does it fall back to the plain phoneNumber field.
                                arrayList.add(hashMap);
                            }
                            // The list was cleared first, so this count covers only the rows in
                            // this reply; for example, 3 data objects give "Total Order: 3".
                            count.setText("Total Order: "+arrayList.size());

                            myAdapter.notifyDataSetChanged();
                        } else {
                            // The list has already been emptied, so on a failure status the screen
                            // shows no rows while the count keeps its old text.
                            Log.d("Response","Failed to fetch data.");
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    error.printStackTrace();

                });

        ServerRoots.queue(getActivity()).add(stringRequest);
    }

    /**
     * Looks up one user record by id and passes its name to the callback. The callback runs only
     * on a success status with a readable name. On an error, a failure status or a bad reply
     * nothing is called, so the target view keeps its current text.
     */
    private void loadName(String note, NameCallback callback) {
        if (!isAdded() || getActivity() == null) return;
        // The note value is placed in the query string as it is, without URL encoding.
        String url = ServerRoots.app() + "Retailer/Get_all_user_info.php?unic_id="+note;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject jsonResponse = new JSONObject(response);
                        String status = jsonResponse.getString("status");

                    if (status.equals("success")){
                        JSONObject dataObject = jsonResponse.getJSONObject("data");
                        // getString throws when "name" is missing, which skips the callback
                        // through the catch below.
                        String name =  dataObject.getString("name");
                        callback.onNameReceived(name);

                    }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {

                });
        ServerRoots.queue(getActivity()).add(stringRequest);
    }

    // Callback interface
    public interface NameCallback {
        /**
         * Volley response listeners run on the main thread by default, so implementations can
         * update views directly.
         */
        void onNameReceived(String name);
    }

    /**
     * The adapter holds the fragment's own arrayList rather than a copy, which is why
     * notifyDataSetChanged in loadData is enough to redraw the rows.
     */
    private class MY_Adapter extends RecyclerView.Adapter<MY_Adapter.MY_View_Holder> {

        private final ArrayList<HashMap<String,String>> dataList;


        public MY_Adapter(ArrayList<HashMap<String,String>> dataList) {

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
            // Get the current item data from the data list
            HashMap<String,String> item = dataList.get(position);



            // Populate the TextViews with data
            holder.phoneNumberText.setText(item.get("phoneNumber"));
            holder.operatorText.setText(item.get("operator"));
            holder.amountText.setText(item.get("amount"));
            holder.name.setText(item.get("name"));
            holder.statusText.setText(item.get("status"));
            // If parsing fails, formatDatetime returns the raw created_at text, so the row still
            // shows something.
            String formattedDate = formatDatetime(item.get("created_at"));
            holder.dateText.setText(formattedDate);
            holder.tnxid.setText(item.get("tnxId"));
            holder.paidBy.setText(item.get("paidBy"));
            holder.uniq_id.setText(item.get("uniqueId"));

           // Look up the retailer name for the note id
            loadName(item.get("note"), name -> {
                // This runs only when the lookup succeeds. Each bind sends its own request, so
                // scrolling a row back into view fetches its name again.
                holder.note.setText(name);
            });

        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        class MY_View_Holder extends RecyclerView.ViewHolder {
            /**
             * The note field is bound to the view with id retailer, which is where the looked-up
             * name appears.
             */
            TextView phoneNumberText, operatorText, amountText,name,statusText, dateText,tnxid,paidBy,note,uniq_id;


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
                note = itemView.findViewById(R.id.retailer);
                uniq_id = itemView.findViewById(R.id.uniqid);

            }
        }
    }

    /**
     * Reads the text as a UTC wall time in the form yyyy-MM-dd HH:mm:ss and shifts it to
     * Asia/Dhaka, which is UTC+6. For example, 18:30:00 UTC becomes 12:30 AM on the following day.
     * A null input makes parse throw, and the catch then returns that null unchanged.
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
            // Any text that does not match the pattern, such as one with a T separator, comes back
            // exactly as received.
            return createdAtUtc; // Return original string if formatting fails
        }
    }
}
