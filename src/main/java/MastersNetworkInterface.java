/*
 * Runs the master side of a UDP text protocol with a profiling agent on each node: it sends
 * commands, waits for replies, and stores the parsed numbers in Result objects indexed by node.
 * sendDataToSlave stamps each command with a fresh packet id. receiveDataFromSlave drops replies
 * whose id is older than that id, and returns null on timeout. Every exchange therefore loops,
 * resending until a non-null reply arrives. The two sockets, the sent flag and result1 are static,
 * so all instances share one listening port and one in-flight snapshot. Callers initialise the
 * agents, query them during the run with the snapshot methods, and collect everything with
 * stopProfiler.
 */
import com.sun.corba.se.impl.orbutil.concurrent.Mutex;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Category;

public class MastersNetworkInterface {
  /**
   * Shared log4j category; the warn level carries progress messages and debug carries raw replies.
   */
  static Category cat = Category.getInstance(MastersNetworkInterface.class.getName());

  /**
   * Separates the command name from its data in a command; e.g. "startJavaProfiler###" + process
   * list.
   */
  static String commandSeparator = "###";
  /**
   * Separates a command from its process name, and one process from the next inside a list.
   */
  static String dataSeparator = "???";
  /**
   * Prefix placed before commandSeparator on every command sent to a non-Java node, e.g.
   * "high###getPsSnapshot???proc".
   */
  static String preCommand1 = "high";
  static String preCommand2 = "low";

  private Profiler profiler = null;

  /**
   * Unbound socket used only for outgoing commands; created once by the first constructor call.
   */
  private static DatagramSocket socketToSend = null;
  /**
   * Socket bound to the master port, where every agent sends its replies; its non-null value marks
   * the shared sockets as opened.
   */
  private static DatagramSocket socketToReceive = null;
  /**
   * Guards the sent flag so only one profilingSnapshot call runs its node loop at a time.
   */
  private static Mutex mutex1 = new Mutex();
  /**
   * Guards writes of result1 by profilingSnapshot.
   */
  private static Mutex mutex2 = new Mutex();
  /**
   * True while a profilingSnapshot call is collecting; a second caller that sees it set returns
   * null at once.
   */
  static boolean sent = false;
  /**
   * Last Result published by profilingSnapshot; cleared by initialiseProfilingSnapshot.
   */
  static Result result1 = null;
  static Result result2 = null;

  /**
   * Diagnostic count of running profilingSnapshot calls, written to the debug log.
   */
  private int debugCount = 0;

  /**
   * Id of the latest command this instance sent; replies carrying a smaller id are treated as
   * stale.
   */
  private long packetId = 0;

  /**
   * Action code 1 increments the id and returns the new value, 2 returns it unchanged, and any
   * other code returns -1; synchronized on this instance.
   */
  synchronized long changePacketId(int c) {
    switch (c) {
       case 1:
         packetId++;
         return packetId;

      case 2:
        return packetId;

      default:
        return -1;
    }
  }

  /**
   * Resolves the host, stamps the command with the next packet id and sends it as one datagram to
   * the agent's port; the return value is always true.
   */
  private boolean sendDataToSlave(String nodeName, int port,
                                  String command) throws IOException {
    InetAddress nodeAddress = null;

    try {
      // An unknown host becomes an unchecked IllegalArgumentException, so the IOException handlers
      // in the callers do not catch it.
      nodeAddress = InetAddress.getByName(nodeName);
    } catch (UnknownHostException e) {
      throw new IllegalArgumentException("cannot resolve the node " + nodeName + " : " + e, e);
    }

    changePacketId(1);
    // Wire format is "<id>!!!<command>"; with packetId at 41, "high###getPsSnapshot???proc" goes
    // out as "42!!!high###getPsSnapshot???proc".
    command = packetId + "!!!" + command;

    // getBytes uses the platform default charset, and the length is taken from the same encoding.
    DatagramPacket packet =
        new DatagramPacket(command.getBytes(), command.getBytes().length,
                           nodeAddress, port);
    socketToSend.send(packet);
    return true;
  }

  /**
   * Waits for one datagram on the master port and returns its payload without the id prefix, or
   * null on timeout, receive failure or a stale id; callers treat null as "send again".
   */
  private String receiveDataFromSlave() throws IOException {
    // Only the first 256 bytes of a datagram fit in this buffer, so each reply line must fit
    // within it.
    byte buf[] = new byte[256];

    DatagramPacket packet = new DatagramPacket(buf, buf.length);

    try {
      socketToReceive.receive(packet);
    }
    catch (Exception e) {

      cat.fatal("wait for packet failed.. may be the profilers are not initiated .. may be u need to " +
                "increase the timeout.. or if it\'s already large enough.. then the load on the server has increased too high.. ");
      // Most often reached through a SocketTimeoutException after the socket timeout set in the
      // constructor; the null makes the caller resend.
      return null;
    }

    // This deprecated constructor maps each byte to one char with a zero high byte, so the reply
    // is read as single-byte text.
    String data = new String(packet.getData(), 0, 0, packet.getLength());

    // StringTokenizer treats each '!' as a delimiter, so the three-character separator behaves
    // like a single split point; a payload must not itself contain '!'.
    StringTokenizer st = new StringTokenizer(data, "!!!");

    // A reply without a numeric id throws NumberFormatException out of this method.
    long packetId1 = Long.parseLong(st.nextToken());

    // discard replies to requests older than the latest one sent
    if (packetId1 < packetId) {
      return null;
    }

    // Only the second token is returned, so any text after a further '!' in the payload is
    // dropped.
    return st.nextToken();
  }

  /**
   * Binds the shared sockets on the first instance only; later instances reuse them and keep just
   * their own profiler and packet id.
   */
  public MastersNetworkInterface(Profiler profiler) {
    this.profiler = profiler;

    if (socketToReceive == null) {
      try {
        socketToSend = new DatagramSocket();
        int masterPort = PropertyFile.getInstance().getMasterPort();
        // The port comes from the PropertyFile singleton; agents must send their replies to this
        // same port.
        socketToReceive = new DatagramSocket(masterPort);
        // 150*1000+1 ms is 150001 ms, just over 150 seconds; each receive waits that long before
        // returning null and causing a resend.
        socketToReceive.setSoTimeout(150*1000+1);// don;t mess with it!
      } catch (SocketException e) {
        // Failure to open either socket is fatal for the instance, since no exchange can run
        // without them.
        throw new IllegalStateException("cannot open the master port : " + e, e);
      }
    }
  }

  /**
   * Prepares every agent for a new load level, one node at a time; each command waits for its
   * reply before the next is sent, so the agent sees them in order.
   */
  public void initialiseProfiler() {
    Vector nodes = profiler.getNodes();
    String nodeName;
    String processName;
    int port;

    if (nodes.size() > 0) {
      cat.warn("\nInitialising profiler(s)");
    }

    for (int i = 0; i < nodes.size(); i++) {
      // The progress log reads the nodes from the AutoProf singleton's profiler at index i, so
      // that list must have at least as many entries as this.profiler's.
      cat.warn("... Initialising profiler at " + ( (Node) AutoProf.getInstance().
                         getProfiler().getNodes().get(i)).getNodeName() + ":" +
                         ( (Node) AutoProf.getInstance().getProfiler().getNodes().get(i)).getPort());

      nodeName = ( (Node) nodes.get(i)).getNodeName();
      processName = ( (Node) nodes.get(i)).getProcessName();
      port = ( (Node) nodes.get(i)).getPort();

      if ( ( (Node) nodes.get(i)).isJavaNode()) {
        try {
          String command;

          // At the starting load level the Java agent is started with its process list; at any
          // later level it is only reset.
          if (AutoProf.getInstance().getCurrentLoadLevel() ==
              AutoProf.getInstance().getStartLoad()) {
            command = "startJavaProfiler";

            // Commas in the process list become dataSeparator; "a,b" yields the command
            // "startJavaProfiler###a???b???".
            processName = processName.replace(",", dataSeparator);
            command += commandSeparator + processName + dataSeparator;
          }
          else {
            command = "reset";

            processName = processName.replace(",", dataSeparator);
          }

          // Resends until a reply passes the stale-id check; the content of the reply is not
          // inspected.
          do {
            sendDataToSlave(nodeName, port, command);
          }
          while (receiveDataFromSlave() == null);
        }
        catch (IOException e1) {
          // An I/O error abandons the remaining steps for this node only; the loop moves on to the
          // next node.
          e1.printStackTrace();
        }
      }
      else {
        try {
          String tempCommand = null;
          // Non-Java agents get "initialize" first, then one save command per metric with the
          // process name, each prefixed with "high###".
          String command = "initialize";
          tempCommand = command;

          do {
            sendDataToSlave(nodeName, port, preCommand1 + commandSeparator + tempCommand);
          }
          while (receiveDataFromSlave() == null);

          // Each save command is "high###<name>???<process>", e.g. "high###savePsSnapshot???proc".
          command = "savePsSnapshot";
          tempCommand = command;
          tempCommand += dataSeparator + processName;

          do {
            sendDataToSlave(nodeName, port, preCommand1 + commandSeparator + tempCommand);
          }
          while (receiveDataFromSlave() == null);

          command = "saveCPUUtilization";
          tempCommand = command;
          tempCommand += dataSeparator + processName;

          do {
            sendDataToSlave(nodeName, port, preCommand1 + commandSeparator + tempCommand);
          }
          while (receiveDataFromSlave() == null);

          command = "saveMemorySnapshot";
          tempCommand = command;
          tempCommand += dataSeparator + processName;

          do {
            sendDataToSlave(nodeName, port, preCommand1 + commandSeparator + tempCommand);
          }
          while (receiveDataFromSlave() == null);

          command = "saveDiskSnapshot";
          tempCommand = command;
          tempCommand += dataSeparator + processName;

          do {
            sendDataToSlave(nodeName, port, preCommand1 + commandSeparator + tempCommand);
          }
          while (receiveDataFromSlave() == null);

          command = "saveNetworkSnapshot";
          tempCommand = command;
          tempCommand += dataSeparator + processName;

          do {
            sendDataToSlave(nodeName, port, preCommand1 + commandSeparator + tempCommand);
          }
          while (receiveDataFromSlave() == null);
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }

      cat.warn("... Initialised profiler at " + ( (Node) AutoProf.getInstance().
                         getProfiler().getNodes().get(i)).getNodeName() + ":" +
                         ( (Node) AutoProf.getInstance().getProfiler().getNodes().get(i)).getPort());
    }

    if (nodes.size() > 0) {
      cat.warn("Initialised profiler(s)");
    }
  }

  /**
   * Returns one list of scenario lines per Java node, in the order the Java nodes appear in the
   * node list; non-Java nodes add nothing.
   */
  public Vector getScenarioFromJavaProfiler() {
    int i;
    Vector scenarios = new Vector();

    int isJavaNodePresent = 0;
    Vector nodes = profiler.getNodes();

    // Only decides whether the start and end progress lines are logged.
    for (i = 0; i < nodes.size(); i++) {
      if ( ( (Node) nodes.get(i)).isJavaNode()) {
        if ( ( (Node) nodes.get(i)).isJavaNode()) {
          isJavaNodePresent = 1;
        }
      }
    }

    if (isJavaNodePresent == 1) {
      cat.warn("\nObtaining scenarios per transaction from Java profiler(s)");
    }

    // obtain the scenarios per transaction from java profiler
    for (i = 0; i < nodes.size(); i++) {
      String nodeName;
      int port;
      ArrayList currentNodeScenarioList = new ArrayList();

      nodeName = ( (Node) nodes.get(i)).getNodeName();
      port = ( (Node) nodes.get(i)).getPort();

      String commandForJavaProfiler = null;

      if ( ( (Node) nodes.get(i)).isJavaNode()) {
        try {
          String reply = null;

          // The first reply is a count n; the agent then sends n more datagrams, which are read
          // without further sends.
          commandForJavaProfiler = "getScenario";
          do {
            sendDataToSlave(nodeName, port, commandForJavaProfiler);

            reply = receiveDataFromSlave();
          }
          while (reply == null);

          cat.debug("Data from Java Profiler on getScenario : " + reply);

          // A non-numeric first reply throws NumberFormatException out of this method.
          int numberOfTransactionTypes = Integer.parseInt(reply);
          int k;

          for (k = 0; k < numberOfTransactionTypes; k++) {
            // The follow-up datagrams carry the id of the getScenario command, so they pass the
            // stale check; a timeout here just waits again without resending.
            do {
              reply = receiveDataFromSlave();
            }
            while (reply == null);
            currentNodeScenarioList.add(reply);
            cat.debug(reply);
          }
        }
        catch (IOException e1) {
          e1.printStackTrace();
        }
        // Added even after an I/O error, so the outer vector keeps one entry per Java node,
        // possibly partial.
        scenarios.add(currentNodeScenarioList);
      }
    }

    if (isJavaNodePresent == 1) {
      cat.warn("Obtained scenarios per transaction from Java profiler(s)\n");
    }
    return scenarios;
  }

  /**
   * Same count-then-lines exchange as getScenarioFromJavaProfiler, using "callsPerTransaction";
   * the result holds one list per Java node in node-list order.
   */
  public Vector getCallsPerTransactionFromJavaProfiler() {
    Vector callsPerTransaction = new Vector();
    Vector nodes = profiler.getNodes();
    int isJavaNodePresent = 0;

    // check for Java Nodes
    for (int i = 0; i < nodes.size(); i++) {
      if ( ( (Node) nodes.get(i)).isJavaNode()) {
        isJavaNodePresent = 1;
      }
    }

    if (isJavaNodePresent == 1) {
      cat.warn(
          "\nObtaining local method calls made per transaction from Java profiler(s)");
    }

    // obtain the calls made per transaction from java profiler
    for (int i = 0; i < nodes.size(); i++) {
      String nodeName;
      int port;
      ArrayList temp;

      temp = new ArrayList();

      nodeName = ( (Node) nodes.get(i)).getNodeName();
      port = ( (Node) nodes.get(i)).getPort();

      String commandForJavaProfiler = null;

      if ( ( (Node) nodes.get(i)).isJavaNode()) {
        try {
          String reply = null;

          commandForJavaProfiler = "callsPerTransaction";
          do {
            sendDataToSlave(nodeName, port, commandForJavaProfiler);

            reply = receiveDataFromSlave();
          }
          while (reply == null);
          cat.debug(
              "Data from Java Profiler on getCallsPerTransaction : " + reply);

          // A reply of "3" means three more datagrams follow, each holding one transaction's call
          // data.
          int numberOfTransactionTypes = Integer.parseInt(reply);
          int k;
          for (k = 0; k < numberOfTransactionTypes; k++) {
            do {
              reply = receiveDataFromSlave();
            }
            while (reply == null);
            temp.add(reply);
            cat.debug(reply);
          }
        }
        catch (IOException e1) {
          e1.printStackTrace();
        }
        // One entry per Java node, even after a failure; stopProfiler depends on this to index the
        // lists by Java-node position.
        callsPerTransaction.add(temp);
      }
    }
    if (isJavaNodePresent == 1) {
      cat.warn("Obtained local method calls per transaction from Java profiler(s)\n");
    }
    return callsPerTransaction;
  }

  /**
   * Collects final metrics from every agent into result, indexed by position in the node list; the
   * calls-per-transaction query runs first, so those lists are ready for the Java branch.
   */
  public void stopProfiler(Result result) {
    cat.debug("Entering stop profiler");
    int i;
    Vector nodes = profiler.getNodes();
    String nodeName;
    String processName;
    int port;
    String reply = null;
    String command;

    Vector callsPerTransactionFromJavaProfiler = null;

    callsPerTransactionFromJavaProfiler = getCallsPerTransactionFromJavaProfiler();
    // Counts the Java nodes handled so far; it indexes callsPerTransactionFromJavaProfiler, which
    // holds Java nodes only, while i indexes the full node list.
    int noOfJavaNodes = 0;

    for (i = 0; i < nodes.size(); i++) {
      nodeName = ( (Node) nodes.get(i)).getNodeName();
      cat.debug("");
      cat.debug("---------------------Node: " + nodeName + "-------------------------");
      processName = ( (Node) nodes.get(i)).getProcessName();
      port = ( (Node) nodes.get(i)).getPort();

      if ( ( (Node) nodes.get(i)).isJavaNode()) {
        try {

          // PS snapshot info of Java nodes is collected at load level 1 only.
          if (AutoProf.getInstance().getCurrentLoadLevel() == 1) {
            ArrayList temp = new ArrayList();
            command = "getPsSnapshot";

            do {
              sendDataToSlave(nodeName, port, command);

              reply = receiveDataFromSlave();
            }
            while (reply == null);
            cat.debug("Data from Java Profiler : " + reply);

            // Same count-then-lines exchange as the scenario query; the lines become this node's
            // service times.
            int numberOfTransactionTypes = Integer.parseInt(reply);
            int k;
            for (k = 0; k < numberOfTransactionTypes; k++) {
              do {
                reply = receiveDataFromSlave();
              }
              while (reply == null);
              temp.add(reply);
            }

            result.setServiceTimesArrayList(i, temp);

            ArrayList callsPerTransaction = ( (ArrayList)
                callsPerTransactionFromJavaProfiler.get(noOfJavaNodes));
            InetAddress address;
            String hostName;
            // The canonical host name is passed to ScenarioEditer with the calls and service times
            // to compute the node's total execution time.
            address = InetAddress.getByName(nodeName);
            hostName = address.getCanonicalHostName();

            result.setTotalExecutionTimePerNode(
                i, ScenarioEditer.totalTransactionTime(callsPerTransaction,
                                                       temp, hostName));
            cat.warn("Total time elapsed in local call execution of scenario on machine " +
                     nodeName + " : " + result.getTotalExecutionTimePerNode(i) +
                     " [milli sec]\n");
          }

          command = "getMemorySnapshot";

          do {
            sendDataToSlave(nodeName, port, command);

            reply = receiveDataFromSlave();
          }
          while (reply == null);
          cat.debug("Data from Java Profiler on getMemorySnapshot : " +
                    reply);

          // The memory reply is split on whitespace and read by position: tokens 3, 5 and 7 are
          // heap used, committed and max, and tokens 12, 14 and 16 are the same for non-heap; the
          // tokens between are skipped.
          StringTokenizer st = new StringTokenizer(reply);
          for (int k = 0; k < 3; k++) {
            st.nextToken();
          }

          // Values are divided by 1000, not 1024, so 2048000 becomes 2048.0.
          double BYTES_PER_KB = 1000.0;

          result.setJavaNodeHeapUsed(i,
                                     Double.parseDouble(st.nextToken()) /
                                     BYTES_PER_KB);
          st.nextToken();
          result.setJavaNodeHeapCommitted(i,
                                          Double.parseDouble(st.nextToken()) /
                                          BYTES_PER_KB);
          st.nextToken();
          result.setJavaNodeHeapMax(i,
                                    Double.parseDouble(st.nextToken()) /
                                    BYTES_PER_KB);
          st.nextToken();
          st.nextToken();
          st.nextToken();
          st.nextToken();

          result.setJavaNodeNonHeapUsed(i,
                                        Double.parseDouble(st.nextToken()) /
                                        BYTES_PER_KB);
          st.nextToken();
          result.setJavaNodeNonHeapCommitted(i,
                                             Double.parseDouble(st.nextToken()) /
              BYTES_PER_KB);
          st.nextToken();
          result.setJavaNodeNonHeapMax(i,
                                       Double.parseDouble(st.nextToken()) /
                                       BYTES_PER_KB);

          command = "getGcSnapshot";

          do {
            sendDataToSlave(nodeName, port, command);

            reply = receiveDataFromSlave();
          }
          while (reply == null);
          cat.debug("Data from Java Profiler on getGcSnapshot : " +
                    reply);

          // The GC reply is read by position as well: token 1 is the frequency, token 6 the
          // average pause and token 9 the percentage.
          st = new StringTokenizer(reply);
          for (int k = 0; k < 1; k++) {
            st.nextToken();
          }

          result.setJavaNodeGcFrequency(i, Double.parseDouble(st.nextToken()));

          for (int k = 0; k < 4; k++) {
            st.nextToken();
          }
          result.setJavaNodeAverageGcPause(i, Double.parseDouble(st.nextToken()));

          st.nextToken();
          st.nextToken();
          result.setJavaNodeGcPercentage(i, Double.parseDouble(st.nextToken()));

          // Thread pool details are fetched only at the starting load level, and the raw reply is
          // stored unparsed.
          if (AutoProf.getInstance().getCurrentLoadLevel() ==
              AutoProf.getInstance().getStartLoad()) {
            command = "softServPool";

            do {
              sendDataToSlave(nodeName, port, command);

              reply = receiveDataFromSlave();
            }
            while (reply == null);
            cat.debug("Data from Java Profiler on softServPool : " +
                      reply);

            result.setJavaNodeThreadDetails(i, reply);
          }
        }
        catch (IOException e) {
          e.printStackTrace();
        }
        // Incremented even after an I/O error, so the next Java node still reads its own
        // calls-per-transaction entry.
        noOfJavaNodes++;
      }
      else {
        try {
          // Each non-Java command is "high###<command>???<process>" and gets one numeric reply; a
          // non-numeric reply throws NumberFormatException out of the method.
          command = "getPsSnapshot";

          do {
            sendDataToSlave(nodeName, port,
                            preCommand1 + commandSeparator + command +
                            dataSeparator + processName);

            reply = receiveDataFromSlave();
          }
          while (reply == null);

          cat.debug(
              "Service Demand i.e. Service time (per transaction) * number of transactions : " +
              reply + " seconds");

          // The reply is the service demand: the per-transaction service time multiplied by the
          // number of transactions, in seconds.
          result.setNonJavaNodeServiceTime(i, Double.parseDouble(reply));

          command = "getCPUUtilization";

          do {
            sendDataToSlave(nodeName, port,
                            preCommand1 + commandSeparator + command +
                            dataSeparator + processName);

            reply = receiveDataFromSlave();
          }
          while (reply == null);

          cat.debug("CPU utilization : " + reply);
          result.setNonJavaNodeCpuUtilization(i, Double.parseDouble(reply));

          command = "getMemorySnapshot";

          do {
            sendDataToSlave(nodeName, port,
                            preCommand1 + commandSeparator + command +
                            dataSeparator + processName);

            reply = receiveDataFromSlave();
          }
          while (reply == null);

          cat.debug("Virtual Memory usage : " + reply + "KB");
          result.setNonJavaVirtualMemoryUsage(i,
                                              Integer.parseInt(reply));

          cat.debug("disk snapshot info ");
          command = "getDiskSnapshot";

          do {
            sendDataToSlave(nodeName, port,
                            preCommand1 + commandSeparator + command +
                            dataSeparator + processName);

            reply = receiveDataFromSlave();
          }
          while (reply == null);

          cat.debug("Number of disk blocks read/written : " + reply +
                    " resply");

          // The disk reply holds two whitespace-separated integers, blocks read then blocks
          // written.
          StringTokenizer st = new StringTokenizer(reply);
          result.setNonJavaNodeDiskRead(i, Integer.parseInt(st.nextToken()));
          result.setNonJavaNodeDiskWrite(i, Integer.parseInt(st.nextToken()));

          cat.debug("network snapshot info ");
          command = "getNetworkSnapshot";

          do {
            sendDataToSlave(nodeName, port,
                            preCommand1 + commandSeparator + command +
                            dataSeparator + processName);

            reply = receiveDataFromSlave();
          }
          while (reply == null);

          cat.debug(
              "Number of error-free packets received/transmitted : " +
              reply + " resply");

          // The network reply holds two integers as well, packets received then packets
          // transmitted.
          st = new StringTokenizer(reply);
          result.setNonJavaNodeNetworkRead(i, Integer.parseInt(st.nextToken()));
          result.setNonJavaNodeNetworkWrite(i, Integer.parseInt(st.nextToken()));
        }
        catch (IOException e1) {
          e1.printStackTrace();
        }
      }
    }
    cat.debug("Exiting stop profiler");
    cat.debug("Profilers Stopped!");
  }

  /**
   * Takes a mid-run service-time sample from every node. It returns null when another call is
   * already sampling or when the node list is empty.
   */
  public Result profilingSnapshot(Transaction t) {

    try {
      // Under mutex1 the sent flag is checked and set as one step, so two concurrent callers
      // cannot both start the node loop.
      mutex1.acquire();
    }
    catch (InterruptedException e5) {
      cat.debug("error caught 5");
      e5.printStackTrace();
      // Exits with status 0 on interrupt, as on every failure path in this method.
      System.exit(0);
    }
    if (sent) {
      mutex1.release();
      return null;
    }

    cat.debug("Fetching data");
    sent = true;
    // debugCount is changed outside any lock, so the logged value is only a diagnostic.
    debugCount++;

    mutex1.release();

    String nodeName;
    String processName;
    int port;
    String command;

    int i;
    Vector nodes = profiler.getNodes();

    Result result = null;

    String reply = null;

    // Every node, Java or not, is sent the high-prefixed ps command here.
    for (i = 0; i < nodes.size(); i++) {
      nodeName = ( (Node) nodes.get(i)).getNodeName();
      processName = ( (Node) nodes.get(i)).getProcessName();
      port = ( (Node) nodes.get(i)).getPort();

      command = "getPsSnapshot";

      do {
        try {
          // Acquiring and at once releasing only waits until mutex1 is free; the lock is not held
          // across the exchange.
          mutex1.acquire();
        }
        catch (InterruptedException e8) {
          e8.printStackTrace();
        }
        mutex1.release();

        try {
          sendDataToSlave(nodeName, port,
                          preCommand1 + commandSeparator + command +
                          dataSeparator + processName);
        }
        catch (IOException e) {
          cat.debug("error caught 1");
          e.printStackTrace();
          System.exit(0);
        }
        try {
          reply = receiveDataFromSlave();
        }
        catch (IOException e1) {
          cat.debug("error caught 2");
          e1.printStackTrace();
          System.exit(0);
        }
      }
      while (reply == null);

      // Created on the first node so its size matches the node list; with no nodes it stays null.
      if (result == null) {
        result = new Result(nodes.size());
      }
      double temp = -1;

      try {
        temp = Double.parseDouble(reply);
      }
      catch (Exception e5) {
        cat.debug("error caught 11-- : " + reply);
        cat.debug("**********|||||||||||||||||******************");
        cat.debug("**********|||||||||||||||||******************");
        cat.debug("**********|||||||||||||||||******************");
        cat.debug("**********|||||||||||||||||******************");
        cat.debug("**********|||||||||||||||||******************");
        cat.debug(
            "You get this error because of a timeout in MastersNetworkInterface");
        cat.debug("**********|||||||||||||||||******************");
        cat.debug("**********|||||||||||||||||******************");
        cat.debug("**********|||||||||||||||||******************");
        cat.debug("**********|||||||||||||||||******************");
        cat.debug("**********|||||||||||||||||******************");

        System.exit(0);
      }

      // Service time per execution is the total divided by the executions so far; 12.0 over 400
      // gives 0.03, and a zero count gives Infinity because the division is done in double.
      result.setNonJavaNodeServiceTime(i,
                                       temp / t.getExecutionCountTillNow());
    }

    try {
      mutex2.acquire();
    }
    catch (InterruptedException e8) {
      cat.debug("error caught 8");
      e8.printStackTrace();
      System.exit(0);
    }

    // Publishes the sample for other readers of the static result1 before sent is cleared.
    result1 = result;
    mutex2.release();

    try {
      mutex1.acquire();
    }
    catch (InterruptedException e10) {
      cat.debug("error caught 5");
      e10.printStackTrace();
      System.exit(0);
    }
    // Clearing sent lets the next caller take a sample.
    sent = false;
    mutex1.release();

    debugCount--;
    cat.debug("Debug Count : " + debugCount);

    return result;
  }

  /**
   * Samples every node: non-Java nodes give one service time each, and Java nodes give a list of
   * per-transaction lines. Returns a two-element Vector holding the Result and then a Vector of
   * those lists.
   */
  public Vector profilingSnapshotNew(Transaction t) {

    String nodeName;
    String processName;
    int port;
    String command;

    int i;
    Vector nodes = profiler.getNodes();

    int noOfNonJavaNodes = 0;

    // Counts the non-Java nodes in the AutoProf singleton's list; the count is negated when passed
    // to the Result constructor.
    for (int k = 0; k < AutoProf.getInstance().getProfiler().getNodes().size();
         k++) {
      if ( ( (Node) AutoProf.getInstance().getProfiler().getNodes().get(k)).
          isJavaNode() == false) {
        noOfNonJavaNodes++;
      }
    }

    Result result = new Result(-noOfNonJavaNodes);

    Vector resultVector = new Vector();
    Vector java = new Vector();

    String reply = null;

    // Non-Java results are stored compactly at 0..n-1 in visit order, not at their position in the
    // node list.
    int nonJavaNodeIndex = 0;

    for (i = 0; i < nodes.size(); i++) {
      nodeName = ( (Node) nodes.get(i)).getNodeName();
      processName = ( (Node) nodes.get(i)).getProcessName();
      port = ( (Node) nodes.get(i)).getPort();

      command = "getPsSnapshot";

      if ( ( (Node) nodes.get(i)).isJavaNode() == false) {
        do {
          try {
            sendDataToSlave(nodeName, port,
                            preCommand1 + commandSeparator + command +
                            dataSeparator + processName);
          }
          catch (IOException e) {
            cat.debug("error caught 1");
            e.printStackTrace();
            System.exit(0);
          }
          try {
            reply = receiveDataFromSlave();
          }
          catch (IOException e1) {
            cat.debug("error caught 2");
            e1.printStackTrace();
            System.exit(0);
          }
        }
        while (reply == null);
        double temp = -1;
        try {
          // A non-numeric reply ends the process after the banner log lines.
          temp = Double.parseDouble(reply);
        }
        catch (Exception e5) {
          cat.debug("error caught 11|| : " + reply);

          cat.debug("**********|||||||||||||||||******************");
          cat.debug("**********|||||||||||||||||******************");
          cat.debug("**********|||||||||||||||||******************");
          cat.debug("**********|||||||||||||||||******************");
          cat.debug("**********|||||||||||||||||******************");
          cat.debug(
              "YOU GET THIS ERROR IF THE TIMEOUT IN MastersNetworkInterface");
          cat.debug("**********|||||||||||||||||******************");
          cat.debug("**********|||||||||||||||||******************");
          cat.debug("**********|||||||||||||||||******************");
          cat.debug("**********|||||||||||||||||******************");
          cat.debug("**********|||||||||||||||||******************");

          System.exit(0);
        }
        result.setNonJavaNodeServiceTime(nonJavaNodeIndex,
                                         temp /
                                         t.getExecutionCountTillNow());
        nonJavaNodeIndex++;
      }
      else {
        ArrayList temp = new ArrayList();

        command = "getPsSnapshot";
        do {
          try {
            // Java agents get the bare command; an I/O error on send or receive sets reply to
            // null, which forces a resend.
            sendDataToSlave(nodeName, port, command);
            reply = receiveDataFromSlave();
          }
          catch (IOException e1) {
            e1.printStackTrace();
            reply = null;
          }
        }
        while (reply == null);
        cat.debug("Data from Java Profiler : " + reply);

        // Count-then-lines again: the count reply is followed by that many datagrams, read without
        // resending.
        int numberOfTransactionTypes = Integer.parseInt(reply);
        int k;
        for (k = 0; k < numberOfTransactionTypes; k++) {
          do {
            try {
              reply = receiveDataFromSlave();
            }
            catch (IOException e1) {
              e1.printStackTrace();
            }
          }
          while (reply == null);
          temp.add(reply);
        }
        // One list per Java node, in node-list order.
        java.add(temp);
      }
    }
    resultVector.add(result);
    resultVector.add(java);
    return resultVector;
  }

  /**
   * Clears the static last sample shared by all instances; it does not touch the sent flag.
   */
  public static void initialiseProfilingSnapshot() {
    result1 = null;
  }

}
