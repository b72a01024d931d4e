package update;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.*;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.*;
import java.security.Permission;
import java.util.*;
import java.util.List;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.swing.*;
import org.junit.jupiter.api.*;

/** Runs the program as main starts it, in target/work, with its requests sent to stand-ins through Java's proxy setting. */
class Main_GuiTest {

    static final BlockingQueue<Integer> exits = new LinkedBlockingQueue<>();
    static final Path update = Path.of(System.getProperty("basedir"), "stubs", "update.sh");
    static final File trace = new File("update_installed.txt");
    static final List<Socket> waiting = new ArrayList<>();
    static ServerSocket silent;
    static Process server;
    static int serverPort;

    @BeforeAll
    static void start() throws Exception {
        // the program's System.exit is recorded and ends the calling thread; JFrame's check and Maven's own exit pass
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                String stack = Arrays.toString(new Throwable().getStackTrace());
                if (stack.matches(".*update\\.Main_Gui[.$].*") && !stack.contains("setDefaultCloseOperation")) {
                    exits.add(status);
                    // An Error rather than an exception, so catch (Exception) blocks in the
                    // program cannot swallow the exit and carry on.
                    throw new Error("exit " + status);
                }
            }
        });
        // Without this 15 s timeout, an accept in a test would block forever when the program
        // sends no request; with it, accept throws.
        silent = new ServerSocket(0); // takes requests and never answers: the download waits
        silent.setSoTimeout(15000);
        // Opening and closing a socket on port 0 yields a free port to hand to the server process.
        try (ServerSocket free = new ServerSocket(0)) {
            serverPort = free.getLocalPort();
        }
        // The child inherits this working folder, so its updateserver.p12 is the trust store named
        // below, and each query it prints lands in server.log.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", update.resolveSibling("UpdateServer.java").toString(),
                "" + serverPort, update.toString()).redirectOutput(new File("server.log")).start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("javax.net.ssl.trustStore", "updateserver.p12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // The server binds its port only after keytool has written the store, so a successful
        // connect also means the trust store exists.
        waitFor(() -> {
            try (Socket s = new Socket("127.0.0.1", serverPort)) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
    }

    @AfterAll
    static void stop() {
        server.destroy();
    }

    @BeforeEach
    void proxyToSilentServer() throws Exception {
        System.setProperty("https.proxyPort", "" + silent.getLocalPort());
        // The trace file is deleted so that trace::exists sees only this test's run.
        Files.deleteIfExists(trace.toPath());
        exits.clear();
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Disposing every window, error dialogs included, keeps shown() from finding a frame left
        // by an earlier test.
        EventQueue.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 300 tries of 50 ms make the 15 s in the message; the final check runs again so a late
        // success still passes.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean(), "waited 15 s");
    }

    static List<Component> components(Container container) {
        List<Component> all = new ArrayList<>();
        // The cast holds for Swing components, which are all Containers, so the walk reaches
        // nested buttons and text areas.
        for (Component c : container.getComponents()) {
            all.add(c);
            all.addAll(components((Container) c));
        }
        return all;
    }

    static Main_Gui shown() {
        return (Main_Gui) Arrays.stream(Frame.getFrames()).filter(f -> f instanceof Main_Gui && f.isShowing()).findFirst().orElse(null);
    }

    static Main_Gui startProgram() throws Exception {
        Main_Gui.main(new String[0]);
        waitFor(() -> shown() != null);
        return shown();
    }

    static JButton button(Main_Gui gui, String text) {
        // get() throws when no button has exactly this text.
        return (JButton) components(gui).stream().filter(c -> c instanceof JButton && text.equals(((JButton) c).getText())).findFirst().get();
    }

    /** Starts the program against the stand-in server; returns the query the server got once the program exited. */
    static String download(String config) throws Exception {
        // The test below expects key=WXYZ from lic=ABCD-EFGH-WXYZ, the last dash-separated group.
        Files.writeString(Path.of("license.properties"), "ssoidlicense=SSO-42\nlic=ABCD-EFGH-WXYZ\n");
        Files.writeString(Path.of("config.properties"), config);
        System.setProperty("https.proxyPort", "" + serverPort);
        startProgram();
        // poll gives null after 15 s, failing the check; 0 means the program called exit(0).
        assertEquals(0, exits.poll(15, TimeUnit.SECONDS));
        List<String> queries = Files.readAllLines(Path.of("server.log"));
        return queries.get(queries.size() - 1);
    }

    @Test
    void startOpensTheWindowAndWaitsForTheServer() throws Exception {
        Main_Gui gui = startProgram();
        // The accepted socket stays open and unanswered in waiting, so the request hangs instead
        // of failing.
        waiting.add(silent.accept());
        assertEquals(new Dimension(500, 400), gui.getSize());
        assertTrue(components(gui).stream().anyMatch(c -> c instanceof JTextArea && ((JTextArea) c).getText().equals("Contacting Download Server...")));
        assertFalse(button(gui, "Launch App").isEnabled());
        assertTrue(button(gui, "Cancel Update").isEnabled());
    }

    @Test
    void downloadSendsTheLicenseAndSavesTheUpdate() throws Exception {
        assertEquals("ssoid=SSO-42&key=WXYZ&usedotnet=0", download("usedotnet=0\n"));
        assertArrayEquals(Files.readAllBytes(update), Files.readAllBytes(Path.of("weighbridge_update.exe")));
    }

    @Test
    void usedotnetIsOneWhenConfigLacksIt() throws Exception {
        assertEquals("ssoid=SSO-42&key=WXYZ&usedotnet=1", download(""));
    }

    @Test
    void downloadedUpdateIsRunAndTheProgramExits() throws Exception {
        download("usedotnet=0\n");
        waitFor(trace::exists);
    }

    @Test
    void launchAppRunsTheUpdateAndExits() throws Exception {
        download("usedotnet=0\n");
        JButton launch = button(shown(), "Launch App");
        waitFor(trace::exists);
        // With the trace gone, its return proves that Launch App ran the update again.
        Files.delete(trace.toPath());
        // invokeLater rather than invokeAndWait: the click's exit throws an Error on the event
        // thread, which must not reach this thread.
        EventQueue.invokeLater(launch::doClick);
        assertEquals(0, exits.poll(15, TimeUnit.SECONDS));
        waitFor(trace::exists);
    }

    @Test
    void cancelExitsWhileTheDownloadWaits() throws Exception {
        Main_Gui gui = startProgram();
        waiting.add(silent.accept());
        EventQueue.invokeLater(button(gui, "Cancel Update")::doClick);
        assertEquals(0, exits.poll(15, TimeUnit.SECONDS));
    }

    @Test
    void unreachableServerShowsTheErrorAndKeepsTheWindow() throws Exception {
        // Once this socket closes, nothing listens on its port, so the program's connection is
        // refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", "" + closed.getLocalPort());
        }
        Main_Gui gui = startProgram();
        waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && components(w).stream().anyMatch(
                c -> c instanceof JOptionPane && "An error occured while preforming update!".equals(((JOptionPane) c).getMessage()))));
        assertTrue(gui.isShowing());
        // One quiet second shows that the error did not end the program.
        assertNull(exits.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void copyCopiesTheFileByteForByte() throws Exception {
        byte[] content = new byte[5000];
        new Random(7).nextBytes(content);
        Files.write(Path.of("source.bin"), content);
        new Main_Gui().copy("source.bin", "copy.bin");
        // The test also needs a request to reach the silent socket after construction; it is held
        // open like the others.
        waiting.add(silent.accept());
        assertArrayEquals(content, Files.readAllBytes(Path.of("copy.bin")));
    }
}
