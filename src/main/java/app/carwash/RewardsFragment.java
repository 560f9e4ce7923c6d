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
    int rewardCount = 0;

    ArrayAdapter<String> rewardAdapter;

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
                progressDialog.setCancelable(false);
            }catch(Exception e){}

        }

        @Override
        protected Void doInBackground(String... params) {
            try {

                String readLine = "";
                String buildJsonString;
                String content = "";
                String userID = prefs.getString("userId", "");

                SystemClock.sleep(300);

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

                    connection.setDoOutput(true);

                    // placing my JSON string in the writer

                    DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
                    wr.writeBytes(buildJsonString);   //   <-------------  body data

                    wr.flush();
                    wr.close();


                    int responseCode = connection.getResponseCode();

                    if (responseCode == HttpsURLConnection.HTTP_OK) {   //always check server to know if your hit it

                        String inputString;
                        BufferedReader binput = new BufferedReader(new InputStreamReader(
                                connection.getInputStream()));

                        while ((inputString = binput.readLine()) != null) {   // keeps only the last line
                            readLine = inputString;
                        }

                        binput.close();
                        // Now it is time to convert our input stream object to a readable format.
                        JSONObject jsonObject = new JSONObject(readLine);
                        content = jsonObject.get("rewardsResult").toString();
                    }

                    if (responseCode == HttpsURLConnection.HTTP_OK && content.contains(",")) {   //always check server to know if your hit it

                        rewardTokens = content.split(",");
                        rewardCount = rewardTokens.length / 4;
                        int counter = 0;
                        String tempString2 =  "";

                        for (int i = 0; i < rewardTokens.length; i++) {

                            if(counter == 0) {
                                tempString2 = " \n" + "Reward Code " + rewardTokens[i];
                            }
                            else if(counter == 1){
                                tempString2 = tempString2 + "\nValue $" + rewardTokens[i];
                            }
                            else if(counter == 2){
                                String tempString3 = rewardTokens[i].toLowerCase();
                                String rewardLabel = "";

                                if(tempString3.contains("bay"))
                                    rewardLabel = "Coin Bays Only";
                                else if(tempString3.contains("all"))
                                    rewardLabel = "All Wash Equipment";
                                else if(tempString3.contains("vac"))
                                    rewardLabel = "Vacuums Only";
                                else if(tempString3.contains("vend"))
                                    rewardLabel = "Free Vending Item";
                                else if(tempString3.equals("pet"))
                                    rewardLabel = "Pet Wash Only";
                                else if(tempString3.equals("petv"))
                                    rewardLabel = "Pet Vending Only";
                                else if(tempString3.equals("wash1"))
                                    rewardLabel = "Express Wash";
                                else if(tempString3.equals("wash2"))
                                    rewardLabel = "Deluxe Wash";
                                else if(tempString3.equals("wash3"))
                                    rewardLabel = "Ultimate Wash";
                                else if(tempString3.equals("wash4"))
                                    rewardLabel = "Touchless Automatic Wash";

                                tempString2 = tempString2 + "\nWorks with: " + rewardLabel;

                            }
                            else {   //counter 3
                                String tempString4 = rewardTokens[i];
                                if(tempString4.contains("Neve")) {
                                    tempString2 = tempString2 + " \nThis reward can be used anytime.";
                                }
                                else {
                                    tempString4 = tempString4.substring(0, tempString4.length() - 5) + "," + tempString4.substring(tempString4.length() - 5, tempString4.length());
                                    tempString2 = tempString2 + " \nReward must be used before " + tempString4;
                                }
                            }

                            counter++;

                            if(counter == 4) {
                                counter = 0;
                                fetchedRewards.add(tempString2);
                            }

                        }

                    }

                }


                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        rewardsText.setText("You have " + String.valueOf(rewardCount) + " rewards available! \n Click on the reward to redeem.");

                        displayedRewards = new ArrayList<>(fetchedRewards);
                        rewardAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, displayedRewards);
                        rewardList.setAdapter(rewardAdapter);

                        progressDialog.dismiss();

                    }
                });

            } catch (Exception ex) {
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

        prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        rewardList = rootView.findViewById(R.id.myListView);
        rewardsText = rootView.findViewById(R.id.textViewReward);

        prefs.edit().putString("rewardCode", "").apply();  //put together and pass this along to next page

        rewardTokens = new String[0];
        rewardParts = new String[0];
        displayedRewards = new ArrayList<>(Arrays.asList(rewardTokens));
        fetchedRewards = new ArrayList<>(Arrays.asList(rewardTokens));
        rewardAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, displayedRewards);


        rewardList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {


                String tempString = displayedRewards.get(position).toLowerCase();
                String tempRewardCode = tempString.substring(14, 20);   // this is just the reward code.
                prefs.edit().putString("rewardCode", tempRewardCode).apply();  //put together and pass this along to next page

                if(tempString.contains("all wash equipment"))
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, new ChooseFragment()).commit();
                else if(tempString.contains("coin bays"))
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, new CoinBayCodeFragment()).commit();
                else if(tempString.contains("vacuums"))
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, new VacuumWashFragment()).commit();
                else if(tempString.contains("vending item"))
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, new VendingWashFragment()).commit();
                else if(tempString.contains("pet vending"))
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, new VendingWashFragment()).commit();
                else if(tempString.contains("pet wash"))
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, new PetWashCodeFragment()).commit();
                else if(tempString.contains("wash"))  //automatic
                    getFragmentManager().beginTransaction().replace(R.id.content_frame, new AutomaticCodeFragment()).commit();

            }
        });

        fetchRewards();

        return  rootView;
    }

}
