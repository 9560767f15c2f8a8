/*
 * Stand-in for AutoPerf's operating-system profiling agent on a server node (a NodeInfo of
 * type="NonJavaNode"), so that AutoPerf can be run on this machine. JDK only, Linux /proc:
 *
 *   java stubs/NodeAgent.java <agentPort> <masterPort>
 *
 * It answers "<id>!!!high###<command>???<process names joined by :::>" datagrams on agentPort,
 * sending "<id>!!!<text>" to the requesting host at masterPort. A process is watched when its
 * /proc/<pid>/cmdline contains one of the names. Every figure is read from /proc.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class NodeAgent {

    // clock ticks per second in /proc/<pid>/stat (USER_HZ, 100 on Linux)
    static final double TICKS_PER_SECOND = 100.0;

    // baselines, by command and process names
    static final Map<String, long[]> baselines = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int agentPort = Integer.parseInt(args[0]);
        int masterPort = Integer.parseInt(args[1]);
        DatagramSocket socket = new DatagramSocket(agentPort);
        System.out.println("NodeAgent: on UDP " + agentPort);

        byte[] buf = new byte[256];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            socket.receive(packet);
            String request = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            int cut = request.indexOf("!!!");
            if (cut < 0) {
                continue;
            }
            String text;
            try {
                text = answer(request.substring(cut + 3).trim());
            } catch (IOException | RuntimeException e) {
                text = "failed " + e;
            }
            byte[] reply = (request.substring(0, cut) + "!!!" + text.replace('!', ' ')).getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), masterPort));
        }
    }

    static String answer(String request) throws IOException {
        String command = request.substring(request.indexOf("###") + 3);
        String processes = "";
        int cut = command.indexOf("???");
        if (cut >= 0) {
            processes = command.substring(cut + 3);
            command = command.substring(0, cut);
        }
        List<Path> watched = watched(processes.split(":::"));
        long now = System.currentTimeMillis();
        switch (command) {
            case "initialize":
                baselines.clear();
                return "initialized";
            case "savePsSnapshot":
            case "saveCPUUtilization":
                baselines.put(command + processes, new long[] {cpuTicks(watched), now});
                return "saved";
            case "saveDiskSnapshot":
                baselines.put(command + processes, io(watched));
                return "saved";
            case "saveNetworkSnapshot":
                baselines.put(command, packets());
                return "saved";
            case "getPsSnapshot":
                return String.valueOf(cpuSeconds(watched, baseline("savePsSnapshot" + processes)));
            case "getCPUUtilization":
                long[] base = baseline("saveCPUUtilization" + processes);
                return String.valueOf(cpuSeconds(watched, base) * 100000.0 / Math.max(1, now - base[1]));
            case "getMemorySnapshot":
                long kb = 0;
                for (Path proc : watched) {
                    for (String line : read(proc.resolve("status")).split("\n")) {
                        if (line.startsWith("VmSize:")) {
                            kb += Long.parseLong(line.replaceAll("[^0-9]", ""));
                        }
                    }
                }
                return String.valueOf(kb);
            case "getDiskSnapshot":
                long[] bytes = io(watched), before = baseline("saveDiskSnapshot" + processes);
                return (bytes[0] - before[0]) / 512 + " " + (bytes[1] - before[1]) / 512;
            case "getNetworkSnapshot":
                long[] counts = packets(), earlier = baseline("saveNetworkSnapshot");
                return (counts[0] - earlier[0]) + " " + (counts[1] - earlier[1]);
            default:
                return "unknown command " + command;
        }
    }

    static long[] baseline(String key) {
        return baselines.getOrDefault(key, new long[2]);
    }

    static List<Path> watched(String[] names) throws IOException {
        List<Path> found = new ArrayList<>();
        try (Stream<Path> procs = Files.list(Path.of("/proc"))) {
            for (Path proc : (Iterable<Path>) procs::iterator) {
                if (!proc.getFileName().toString().matches("[0-9]+")) {
                    continue;
                }
                String cmdline = read(proc.resolve("cmdline")).replace('\0', ' ');
                for (String name : names) {
                    if (!name.trim().isEmpty() && cmdline.contains(name.trim())) {
                        found.add(proc);
                        break;
                    }
                }
            }
        }
        return found;
    }

    static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return ""; // the process has ended, or its file can't be read
        }
    }

    static long cpuTicks(List<Path> watched) {
        long ticks = 0;
        for (Path proc : watched) {
            String stat = read(proc.resolve("stat"));
            if (!stat.isEmpty()) {
                // fields after the command name: state is field 3, utime 14 and stime 15
                String[] fields = stat.substring(stat.lastIndexOf(')') + 2).split(" ");
                ticks += Long.parseLong(fields[11]) + Long.parseLong(fields[12]);
            }
        }
        return ticks;
    }

    static double cpuSeconds(List<Path> watched, long[] base) {
        return (cpuTicks(watched) - base[0]) / TICKS_PER_SECOND;
    }

    static long[] io(List<Path> watched) {
        long[] bytes = new long[2];
        for (Path proc : watched) {
            for (String line : read(proc.resolve("io")).split("\n")) {
                if (line.startsWith("read_bytes:")) {
                    bytes[0] += Long.parseLong(line.substring(11).trim());
                } else if (line.startsWith("write_bytes:")) {
                    bytes[1] += Long.parseLong(line.substring(12).trim());
                }
            }
        }
        return bytes;
    }

    // error-free packets received and transmitted, all interfaces
    static long[] packets() {
        long[] counts = new long[2];
        for (String line : read(Path.of("/proc/net/dev")).split("\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String[] f = line.substring(colon + 1).trim().split("\\s+");
            counts[0] += Long.parseLong(f[1]) - Long.parseLong(f[2]);
            counts[1] += Long.parseLong(f[9]) - Long.parseLong(f[10]);
        }
        return counts;
    }
}
