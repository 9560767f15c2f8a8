/*
 * Static helpers for space-separated call-path lines whose fields are, in order, app server,
 * resource, resource call, app-server call and call name, with a trailing value on some lines. The
 * helpers print these lines as padded columns, sum the service times that match a path, and
 * replace call names with generated transaction names. transactionNamingScenario and
 * transactionNamingPs both fill the shared static mapNameToTransaction before rewriting their
 * input, so a key named in one call keeps that name in later calls. getIdentifier and getValue
 * pick one line of transactionNamingPs output by index, and main chains these steps on lines read
 * from standard input. Fields are read with StringTokenizer.nextToken, so a line with fewer fields
 * than a method reads throws NoSuchElementException.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Category;

public class ScenarioEditer {
    /**
     * Maps a five-field key to a generated name of the form resource_n. It is static and never
     * cleared, so keys and names from every earlier call remain and are consulted by both naming
     * methods.
     */
    public static HashMap<String, String> mapNameToTransaction = new HashMap<String, String>();
    /**
     * The logger is named after ReportGenerator, so these warnings follow that logger's
     * configuration.
     */
    static Category cat = Category.getInstance(ReportGenerator.class.getName()); // Setting the
    // Category for
    // the class

    public static void printScenario(ArrayList<String> lines) {
        // The header goes to the log at warn level, while the rows below go to standard output.
        cat.warn("Scenario:");
        cat.warn("CurrAppServ \t CurrResource \t CallToResouce \t CallToAppServ \t CallName");

        for (String scenarioString : lines) {
            StringTokenizer stringTokenizer = new StringTokenizer(scenarioString, " ");
            while (stringTokenizer.hasMoreTokens()) {
                String string = stringTokenizer.nextToken();
                // Tokens shorter than 15 characters are right-padded with spaces to exactly 15, so
                // "app1" gets 11 spaces. Longer tokens are printed unchanged, which breaks the
                // column alignment.
                if (string.length() < 15) {
                    int i = 0;
                    while (i < 15 - string.length()) {
                        string = string + " ";
                        i++;
                    }
                }

                System.out.print(string + "\t");
            }
            System.out.println();
        }
    }

    /**
     * Prints one line padded the same way as printScenario, followed by its execution time.
     */
    public static void printExecutionTimes(String thisArrayString, double execTime){
        StringTokenizer stringTokenizer = new StringTokenizer(thisArrayString, " ");

        while (stringTokenizer.hasMoreTokens()) {
            String string = stringTokenizer.nextToken();
            if (string.length() < 15) {
                int i = 0;
                while (i < 15 - string.length()) {
                    string = string + " ";
                    i++;
                }
            }

            System.out.print(string + "\t");
        }

        // The time is divided by 1,000,000 and printed on the same line, so 3,000,000 prints as
        // 3.0.
        System.out.println(execTime/1000000);
    }

    /**
     * Sums the execution times from serviceTimePerTransitionName whose five call fields match a
     * scenario line. This happens only when the first token of the first scenario line resolves to
     * the same host as applicationServer.
     */
    public static double totalTransactionTime(ArrayList<String> thisArrayString, ArrayList<String> serviceTimePerTransitionName, String applicationServer){
        // An empty list throws IndexOutOfBoundsException here. Only the first token of this line
        // is used, and it is treated as a host name.
        String startNodeString = thisArrayString.get(0);
        StringTokenizer sTokens = new StringTokenizer(startNodeString, " ");
        double totalExecTime=0;

        InetAddress startNodeHost = null;
        InetAddress serviceTimeHost = null;
        try {
            // Both names are resolved, possibly through DNS. InetAddress.equals compares
            // addresses, so a host name and its IP literal count as the same server.
            startNodeHost = InetAddress.getByName(sTokens.nextToken());
            serviceTimeHost = InetAddress.getByName(applicationServer);
        } catch (UnknownHostException e) {
            // A failed lookup leaves the address null, and that leads to the -1 branch below.
            e.printStackTrace();
        }

        if(startNodeHost != null && startNodeHost.equals(serviceTimeHost)){
            // the start node line is left out, and the caller's list is left whole
            for(String nodeString: thisArrayString.subList(1, thisArrayString.size())){

                // Each scenario line needs at least five tokens; any extra tokens are ignored.
                StringTokenizer stringTokenizer = new StringTokenizer(nodeString, " ");
                String currAppServ = stringTokenizer.nextToken();
                String currResource = stringTokenizer.nextToken();
                String resourceCall = stringTokenizer.nextToken();
                String appServCall = stringTokenizer.nextToken();
                String nameCall = stringTokenizer.nextToken();

                for(String stName: serviceTimePerTransitionName){
                    stringTokenizer = new StringTokenizer(stName, " ");
                    // Unlike scenario lines, service-time lines carry the time as the third token,
                    // between the resource and the resource call. parseDouble throws
                    // NumberFormatException on a non-numeric value.
                    String CA = stringTokenizer.nextToken();
                    String CR = stringTokenizer.nextToken();
                    double ET = Double.parseDouble(stringTokenizer.nextToken());
                    String RC = stringTokenizer.nextToken();
                    String ASC = stringTokenizer.nextToken();
                    String NC = stringTokenizer.nextToken();

                    // Matching ignores case. Every matching service-time line adds its time, and a
                    // repeated scenario line adds it again. For example, matches of 2.5 and 1.5
                    // give 4.0.
                    if(currAppServ.equalsIgnoreCase(CA) && currResource.equalsIgnoreCase(CR) &&
                            resourceCall.equalsIgnoreCase(RC) && appServCall.equalsIgnoreCase(ASC) && nameCall.equalsIgnoreCase(NC)){
                        totalExecTime = totalExecTime+ET;
                    }
                }
            }
        }

        else{
            System.out.println("Wrong application server name compared to arraylist returned by serviceTimePerTransaction command");
            // -1 means a host mismatch or a failed lookup. A result of 0 instead means that no
            // line matched.
            return -1;
        }

        return totalExecTime;
    }

    /**
     * Works in two passes. The first pass registers each unseen five-field key in
     * mapNameToTransaction. The second pass rewrites every line with its assigned name in place of
     * the call name.
     */
    public static ArrayList<String> transactionNamingScenario(ArrayList<String> thisArrayString){
        // Counts only newly added keys and restarts at 0 on every call.
        int i=0;
        for(String scenarioString: thisArrayString){
            StringTokenizer stringTokenizer = new StringTokenizer(scenarioString, " ");
            String currAppServ = stringTokenizer.nextToken();
            String currResource = stringTokenizer.nextToken();
            String resourceCall = stringTokenizer.nextToken();
            String appServCall = stringTokenizer.nextToken();
            String nameCall = stringTokenizer.nextToken();

            // Thus we have named a transaction currResource_i where i counts the newly named transactions
            Set s = mapNameToTransaction.keySet();
            String key = (currAppServ + " " + currResource + " " + resourceCall + " " + appServCall + " " + nameCall);
            int inTransactionNameMap = 0;
            // Searches all keys linearly, ignoring case, including keys left by earlier calls. A
            // line that differs from a key only in case counts as present and keeps that key's
            // first spelling.
            for(Object obj: s){
                String valueString = (String) obj;
                if(valueString.equalsIgnoreCase(key)){

                    inTransactionNameMap=1;
                }
            }

            if(inTransactionNameMap==0){
                // Example on an empty map: the lines "h1 db q1 h2 get", "h1 db q1 h2 get" and "h1
                // web q2 h2 put" produce db_0 and then web_1. The duplicate line does not advance
                // i.
                mapNameToTransaction.put(currAppServ + " " + currResource + " " + resourceCall + " " +appServCall + " " +nameCall, currResource+"_"+i);
                i++;
            }
        }

        ArrayList<String> returnArrayList = new ArrayList<String>();

        for(String scenarioString: thisArrayString){
            StringTokenizer stringTokenizer = new StringTokenizer(scenarioString, " ");
            String currAppServ = stringTokenizer.nextToken();
            String currResource = stringTokenizer.nextToken();
            String resourceCall = stringTokenizer.nextToken();
            String appServCall = stringTokenizer.nextToken();
            String nameCall = stringTokenizer.nextToken();

            Set s = mapNameToTransaction.keySet();
            String key = (currAppServ + " " + currResource + " " + resourceCall + " " + appServCall + " " + nameCall);
            int inTransactionNameMap = 0;
            for(Object obj: s){
                String valueString = (String) obj;
                if(valueString.equalsIgnoreCase(key)){
                    // The call name is replaced by the stored name. Every key that matches
                    // ignoring case adds its own output line.
                    returnArrayList.add(currAppServ + " " + currResource + " " + resourceCall + " " + appServCall + " " + mapNameToTransaction.get(valueString));
                    inTransactionNameMap=1;
                }
            }
            if(inTransactionNameMap==0){
                System.out.println("Some error in code");
            }
        }




        return returnArrayList;

    }

    /**
     * Uses the same two passes as transactionNamingScenario, but for six-token lines. The key
     * leaves out resourceCall and includes the sixth token.
     */
    public static ArrayList<String> transactionNamingPs(ArrayList<String> thisArrayString){
        int i=0;
        for(String scenarioString: thisArrayString){
            StringTokenizer stringTokenizer = new StringTokenizer(scenarioString, " ");
            String currAppServ = stringTokenizer.nextToken();
            String currResource = stringTokenizer.nextToken();
            String resourceCall = stringTokenizer.nextToken();
            String appServCall = stringTokenizer.nextToken();
            String nameCall = stringTokenizer.nextToken();
            String value = stringTokenizer.nextToken();

            // Thus we have named a transaction currResource_i where i counts the newly named transactions
            Set s = mapNameToTransaction.keySet();
            // Two lines that differ only in resourceCall share one key, and so one name.
            String key = (currAppServ + " " + currResource + " " + appServCall + " "  + nameCall + " "+ value);
            int inTransactionNameMap = 0;
            for(Object obj: s){
                String valueString = (String) obj;
                if(valueString.equalsIgnoreCase(key)){

                    inTransactionNameMap=1;
                }
            }

            if(inTransactionNameMap==0){
                mapNameToTransaction.put(currAppServ + " " + currResource + " " + appServCall + " "  + nameCall + " "+ value, currResource+"_"+i);
                i++;
            }
        }

        ArrayList<String> returnArrayList = new ArrayList<String>();

        for(String scenarioString: thisArrayString){
            StringTokenizer stringTokenizer = new StringTokenizer(scenarioString, " ");
            String currAppServ = stringTokenizer.nextToken();
            String currResource = stringTokenizer.nextToken();
            String resourceCall = stringTokenizer.nextToken();
            String appServCall = stringTokenizer.nextToken();
            String nameCall = stringTokenizer.nextToken();
            String value = stringTokenizer.nextToken();


            Set s = mapNameToTransaction.keySet();
            String key = (currAppServ + " " + currResource + " " + appServCall + " "  + nameCall + " "+ value);
            int inTransactionNameMap = 0;
            for(Object obj: s){
                String valueString = (String) obj;
                if(valueString.equalsIgnoreCase(key)){
                    // The output keeps all five call fields and puts the assigned name where the
                    // sixth token was.
                    returnArrayList.add(currAppServ + " " + currResource + " " +
                            resourceCall + " " + appServCall + " " + nameCall + " " + mapNameToTransaction.get(valueString));
                    inTransactionNameMap=1;
                }
            }
            if(inTransactionNameMap==0){
                System.out.println("Some error in code");
            }
        }

        return returnArrayList;

    }

    /**
     * Rebuilds the transactionNamingPs-style key from the line at indexValue. The fields are
     * joined in the same order, without resourceCall.
     */
    public static String getIdentifier(ArrayList<String> arrayListPs, int indexValue){

        String statString = "";

        // An index that is too large only prints a message, and parsing then sees no tokens. A
        // negative index throws from get.
        if(indexValue>=arrayListPs.size()){
            System.out.println("index greater than size of the arraylist");
        }
        else
            statString = arrayListPs.get(indexValue);

        StringTokenizer stringTokenizer = new StringTokenizer(statString, " ");
        String currAppServ = "";

        String currResource = "";
        String resourceCall = "";
        String appServCall = "";
        String nameCall = "";
        String value = "";

        // Only a line of exactly six tokens is parsed. Otherwise every field stays empty and the
        // result is only the four separating spaces.
        if(stringTokenizer.countTokens()==6){
            currAppServ = stringTokenizer.nextToken();
            currResource = stringTokenizer.nextToken();
            resourceCall = stringTokenizer.nextToken();
            appServCall = stringTokenizer.nextToken();
            nameCall = stringTokenizer.nextToken();
            value = stringTokenizer.nextToken();
        }

        // On transactionNamingPs output, the last field here is the assigned transaction name.
        return currAppServ+" "+ currResource+" "+ appServCall+" "+ nameCall+" "+ value;
    }

    /**
     * Returns a long taken from the line at indexValue. The result is 0 when the index is out of
     * range or the line does not have exactly six tokens.
     */
    public static long getValue(ArrayList<String> arrayListPs, int indexValue){
        String statString = "";
        if(indexValue>=arrayListPs.size()){
            System.out.println("index greater than size of the arraylist");
        }
        else
            statString = arrayListPs.get(indexValue);

        StringTokenizer stringTokenizer = new StringTokenizer(statString, " ");
        String currAppServ = "";
        String currResource = "";
        String resourceCall = "";
        String appServCall = "";
        String nameCall = "";
        long value = 0;

        if(stringTokenizer.countTokens()==6){
            currAppServ = stringTokenizer.nextToken();
            currResource = stringTokenizer.nextToken();
            // The long comes from the third of the six tokens, the position that
            // transactionNamingPs keeps as resourceCall; the sixth token is not read. A
            // non-numeric third token throws NumberFormatException.
            value = Long.parseLong(stringTokenizer.nextToken());
        }

        return value;
    }

    /**
     * Names up to four six-token lines from standard input, then prints the identifier and value
     * of the fourth named line.
     */
    public static void main(String [] args){
        ArrayList<String> nodesArray=new ArrayList<String>();
        BufferedReader br=new BufferedReader(new InputStreamReader(System.in));
        // Reads at most four lines and stops early at end of input. An IOException is printed and
        // the loop goes on to the next attempt.
        for(int i=0; i<4;i++){
            try {
                String line = br.readLine();
                if (line == null)
                    break;
                nodesArray.add(line);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        ArrayList<String> arrayListPs = transactionNamingPs(nodesArray);

        // Index 3 is the fourth line. With fewer than four input lines, both calls take the
        // out-of-range branch and yield empty fields and a value of 0.
        String identifier=getIdentifier(arrayListPs,3);
        System.out.println("Identifier " +identifier);
        long tempValue=getValue(arrayListPs,3);
        System.out.println("identifier "+identifier+" value "+tempValue);
    }
}
