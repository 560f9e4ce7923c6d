/*
 * Lists the user's rewards fetched from a web service and routes a tapped reward to the screen for
 * the equipment it works with. onCreateView clears the stored reward code, sets up empty lists,
 * installs the click handler and starts RewardsTask. The task posts the stored user id as JSON and
 * reads the last response line. It splits the rewardsResult field on commas into groups of four
 * (code, value, equipment, expiry) and formats each group as one multi-line entry. On the UI
 * thread it shows the count and binds the entries to the list; a tap reads the code back out of
 * the entry text and saves it under rewardCode.
 */
package app.carwash;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import ca.tech1st.kermancarwash.R;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class RewardsFragment extends BaseWashFragment {

    TextView rewardsText;
    ArrayList<String> fetchedRewards, displayedRewards;
    ListView rewardList;
    SharedPreferences prefs;
    String[] rewardParts;
    String[] rewardTokens;
    /**
     * Number of complete four-token groups; stays 0 when the id check fails, the status is not 200
     * or the result has no comma.
     */
    int rewardCount = 0;

    ArrayAdapter<String> rewardAdapter;

    /**
     * Runs the request off the UI thread; results reach the views only through runOnUiThread
     * inside the task.
     */
    protected void fetchRewards() {
        new RewardsTask(getActivity()).execute();
    }

    protected class RewardsTask extends AsyncTask<String, Void, Void> {
        private final Context context;
        public RewardsTask(Context context){
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            try{
                progressDialog = new ProgressDialog(context);
                progressDialog.setTitle("Checking Your Rewards");
                progressDialog.setMessage("Please Wait...");
                progressDialog.show();
                // Not cancelable, so the dialog stays until the task dismisses it after filling
                // the list or on error.
                progressDialog.setCancelable(false);
            }catch(Exception e){}

        }

        @Override
        protected Void doInBackground(String... params) {
            try {

                String lastLine = "";
                String buildJsonString;
                String content = "";
                // The empty default makes the length check below skip the request when no id has
                // been saved.
                String userID = prefs.getString("userId", "");

                SystemClock.sleep(300);

                // Ids of three characters or fewer skip the network call, so the screen later
                // shows 0 rewards and an empty list.
                if (userID.length() > 3) {

                    // the URL I want to connect to
                    URL url = new URL("https://rewards-service.example/app/cw.svc/rewards");
                    // Let create the connection
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

                    // creating a json  to send my post
                    buildJsonString = "{\"i\":\"" + userID + "\",\"k\":\"YOUR_API_KEY\"}";

                    // Let's set the request method to POST
                    connection.setRequestMethod("POST"); //<-------- Request method in the header set to POST

                    connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

                    // Needed before getOutputStream so the connection is allowed to send a request
                    // body.
                    connection.setDoOutput(true);

                    // placing my JSON string in the writer

                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.writeBytes(buildJsonString);   //   <-------------  body data

                    wr.flush();
                    wr.close();


                    // Blocks until the server's status line arrives.
                    int responseCode = connection.getResponseCode();

                    if (responseCode == HttpsURLConnection.HTTP_OK) {   //always check server to know if your hit it

                        String inputString;
                        BufferedReader binput = new BufferedReader(new InputStreamReader(
                                connection.getInputStream()));

                        while ((inputString = binput.readLine()) != null) {   // keeps only the last line
                            lastLine = inputString;
                        }

                        binput.close();
                        // Now it is time to convert our input stream object to a readable format.
                        JSONObject jsonObject = new JSONObject(lastLine);
                        // content stays empty on any non-200 status, which also stops the parsing
                        // block below.
                        content = jsonObject.get("rewardsResult").toString();
                    }

                    // A result with no comma is treated as no rewards.
                    if (responseCode == HttpsURLConnection.HTTP_OK && content.contains(",")) {   //always check server to know if your hit it

                        rewardTokens = content.split(",");
                        // Integer division: 9 tokens give 2, and the ninth token starts a third
                        // entry that is never added because counter does not reach 4.
                        rewardCount = rewardTokens.length / 4;
                        int counter = 0;
                        String rewardEntry =  "";

                        for (int i = 0; i < rewardTokens.length; i++) {

                            // counter cycles 0 to 3 across the tokens: code, value, equipment,
                            // expiry.
                            if(counter == 0) {
                                rewardEntry = " \n" + "Reward Code " + rewardTokens[i];
                            }
                            else if(counter == 1){
                                rewardEntry = rewardEntry + "\nValue $" + rewardTokens[i];
                            }
                            else if(counter == 2){
                                String equipment = rewardTokens[i].toLowerCase();
                                String rewardLabel = "";

                                // The first four tests match substrings and are tried in this
                                // order; the rest need an exact value, and a value matching none
                                // leaves the label empty.
                                if(equipment.contains("bay"))
                                    rewardLabel = "Coin Bays Only";
                                else if(equipment.contains("all"))
                                    rewardLabel = "All Wash Equipment";
                                else if(equipment.contains("vac"))
                                    rewardLabel = "Vacuums Only";
                                else if(equipment.contains("vend"))
                                    rewardLabel = "Free Vending Item";
                                else if(equipment.equals("pet"))
                                    rewardLabel = "Pet Wash Only";
                                else if(equipment.equals("petv"))
                                    rewardLabel = "Pet Vending Only";
                                else if(equipment.equals("wash1"))
                                    rewardLabel = "Express Wash";
                                else if(equipment.equals("wash2"))
                                    rewardLabel = "Deluxe Wash";
                                else if(equipment.equals("wash3"))
                                    rewardLabel = "Ultimate Wash";
                                else if(equipment.equals("wash4"))
                                    rewardLabel = "Touchless Automatic Wash";

                                rewardEntry = rewardEntry + "\nWorks with: " + rewardLabel;

                            }
                            else {   //counter 3
                                String expiry = rewardTokens[i];
                                // Any expiry containing this text is shown as having no deadline.
                                if(expiry.contains("Neve")) {
                                    rewardEntry = rewardEntry + " \nThis reward can be used anytime.";
                                }
                                else {
                                    // Inserts a comma before the last five characters, so
                                    // "abcdefgh" becomes "abc,defgh"; a value shorter than five
                                    // characters throws and ends the task in the outer catch.
                                    expiry = expiry.substring(0, expiry.length() - 5) + "," + expiry.substring(expiry.length() - 5, expiry.length());
                                    rewardEntry = rewardEntry + " \nReward must be used before " + expiry;
                                }
                            }

                            counter++;

                            // An entry is added only after its fourth token, then counter restarts
                            // for the next group.
                            if(counter == 4) {
                                counter = 0;
                                fetchedRewards.add(rewardEntry);
                            }

                        }

                    }

                }


                // Views may only be changed on the UI thread; this runs even when no request was
                // made, so the count and list are always refreshed.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        rewardsText.setText("You have " + String.valueOf(rewardCount) + " rewards available! \n Click on the reward to redeem.");

                        // A fresh copy backs the adapter, and the click handler reads from this
                        // same list, so positions match what the user sees.
                        displayedRewards = new ArrayList<>(fetchedRewards);
                        rewardAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, displayedRewards);
                        rewardList.setAdapter(rewardAdapter);

                        progressDialog.dismiss();

                    }
                });

            } catch (Exception ex) {
                // Any network, JSON or parsing failure is logged and the dialog closed; the list
                // and count text are not updated in that case.
                Log.i("myStuff", String.valueOf(ex.getMessage()));
                progressDialog.dismiss();
            }
            return null;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate( R.layout.fragment_reward, container, false);

        // Activity-level preferences, shared with other fragments of the same activity that call
        // getPreferences.
        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        rewardList = rootView.findViewById(R.id.myListView);
        rewardsText = rootView.findViewById(R.id.textViewReward);

        prefs.edit().putString("rewardCode", "").apply();  //put together and pass this along to next page

        // The empty array only serves as the source for the two empty lists below.
        rewardTokens = new String[0];
        rewardParts = new String[0];
        displayedRewards = new ArrayList<>(Arrays.asList(rewardTokens));
        fetchedRewards = new ArrayList<>(Arrays.asList(rewardTokens));
        rewardAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, displayedRewards);


        rewardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {


                String reward = displayedRewards.get(position).toLowerCase();
                // Each entry begins with a space, a newline and "reward code " (14 characters in
                // all), so characters 14 to 19 are the first six of the lower-cased code.
                String rewardCode = reward.substring(14, 20);   // this is just the reward code.
                prefs.edit().putString("rewardCode", rewardCode).apply();  //put together and pass this along to next page

                // Order matters: "all wash equipment" and "pet wash" also contain "wash", so the
                // generic wash test comes last, and "pet vending" is tested before "pet wash".
                if(reward.contains("all wash equipment"))
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, new ChooseFragment()).commit();
                else if(reward.contains("coin bays"))
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, new CoinBayCodeFragment()).commit();
                else if(reward.contains("vacuums"))
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, new VacuumWashFragment()).commit();
                else if(reward.contains("vending item"))
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, new VendingWashFragment()).commit();
                else if(reward.contains("pet vending"))
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, new VendingWashFragment()).commit();
                else if(reward.contains("pet wash"))
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, new PetWashCodeFragment()).commit();
                else if(reward.contains("wash"))  //automatic
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, new AutomaticCodeFragment()).commit();

            }
        });

        // Started after the click handler is set; the list gets its adapter only when the task
        // finishes.
        fetchRewards();

        return  rootView;
    }

}
