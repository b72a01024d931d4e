package update;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Runs the updater as main starts it, in the working folder target/work, against the stand-in server of stubs/. */
class Main_GuiTest {

    static final BlockingQueue<Integer> exits = new LinkedBlockingQueue<>();
    static final Path base = Path.of(System.getProperty("basedir", "../.."));
    static final File update = base.resolve("stubs/update.sh").toFile();
    static final File trace = new File("update_installed.txt");
    static ServerSocket silent;
    static final List<Socket> waiting = new ArrayList<>();
    static Process server;
    static final File serverLog = new File("server.log");
    static int serverPort;

    @BeforeAll
    static void start() throws Exception {
        // System.exit from the program is recorded and ends the calling thread; JFrame's and Maven's own calls pass
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission perm) {
            }

            public void checkExit(int status) {
                List<StackTraceElement> stack = Arrays.asList(new Throwable().getStackTrace());
                if (stack.stream().anyMatch(e -> e.getClassName().matches("update\\.Main_Gui(\\$.*)?"))
                        && stack.stream().noneMatch(e -> e.getMethodName().equals("setDefaultCloseOperation"))) {
                    exits.add(status);
                    throw new Error("exit " + status);
                }
            }
        });
        silent = new ServerSocket(0); // takes requests and never answers: the download waits
        silent.setSoTimeout(15000);
        try (ServerSocket free = new ServerSocket(0)) {
            serverPort = free.getLocalPort();
        }
        server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), base.resolve("stubs/UpdateServer.java").toString(), "" + serverPort, update.getPath())
                .redirectOutput(serverLog).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        System.setProperty("http.proxyHost", "127.0.0.1");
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
        System.setProperty("http.proxyPort", "" + silent.getLocalPort());
        Files.deleteIfExists(trace.toPath());
        Files.deleteIfExists(Path.of("weighbridge_update.exe"));
        Files.deleteIfExists(Path.of("license.properties"));
        Files.deleteIfExists(Path.of("config.properties"));
        exits.clear();
    }

    @AfterEach
    void closeWindows() throws Exception {
        EventQueue.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
    }

    static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.get(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.get(), "waited 15 s");
    }

    static List<Component> components(Container container) {
        List<Component> all = new ArrayList<>();
        for (Component c : container.getComponents()) {
            all.add(c);
            if (c instanceof Container) {
                all.addAll(components((Container) c));
            }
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

    /** Waits until the program's request reaches the silent server, and keeps it waiting. */
    static void awaitRequest() throws Exception {
        waiting.add(silent.accept());
    }

    static JButton button(Main_Gui gui, String text) {
        return (JButton) components(gui).stream().filter(c -> c instanceof JButton && text.equals(((JButton) c).getText())).findFirst().get();
    }

    /** Starts the program against the stand-in server and returns the query it received once the program exited. */
    static String download(String license, String config) throws Exception {
        Files.writeString(Path.of("license.properties"), license);
        Files.writeString(Path.of("config.properties"), config);
        System.setProperty("http.proxyPort", "" + serverPort);
        startProgram();
        assertEquals(0, exits.poll(15, TimeUnit.SECONDS));
        List<String> queries = Files.readAllLines(serverLog.toPath());
        return queries.get(queries.size() - 1);
    }

    @Test
    void startOpensTheWindowAndWaitsForTheServer() throws Exception {
        Main_Gui gui = startProgram();
        awaitRequest();
        assertEquals(500, gui.getWidth());
        assertEquals(400, gui.getHeight());
        JTextArea output = (JTextArea) components(gui).stream().filter(c -> c instanceof JTextArea).findFirst().get();
        assertEquals("Contacting Download Server...", output.getText());
        assertFalse(button(gui, "Launch App").isEnabled());
        assertTrue(button(gui, "Cancel Update").isEnabled());
    }

    @Test
    void downloadSendsTheLicenseAndSavesTheUpdate() throws Exception {
        String query = download("ssoidlicense=SSO-42\nlic=ABCD-EFGH-WXYZ\n", "usedotnet=0\n");
        assertEquals("ssoid=SSO-42&key=WXYZ&usedotnet=0", query);
        assertArrayEquals(Files.readAllBytes(update.toPath()), Files.readAllBytes(Path.of("weighbridge_update.exe")));
    }

    @Test
    void usedotnetIsOneWhenConfigLacksIt() throws Exception {
        assertEquals("ssoid=SSO-42&key=WXYZ&usedotnet=1", download("ssoidlicense=SSO-42\nlic=ABCD-EFGH-WXYZ\n", ""));
    }

    @Test
    void downloadedUpdateIsRunAndTheProgramExits() throws Exception {
        download("ssoidlicense=SSO-42\nlic=ABCD-EFGH-WXYZ\n", "usedotnet=0\n");
        waitFor(trace::exists);
    }

    @Test
    void launchAppRunsTheUpdateAndExits() throws Exception {
        download("ssoidlicense=SSO-42\nlic=ABCD-EFGH-WXYZ\n", "usedotnet=0\n");
        JButton launch = button(shown(), "Launch App");
        waitFor(trace::exists);
        Files.delete(trace.toPath());
        assertTrue(launch.isEnabled());
        EventQueue.invokeLater(launch::doClick);
        assertEquals(0, exits.poll(15, TimeUnit.SECONDS));
        waitFor(trace::exists);
    }

    @Test
    void cancelExitsWhileTheDownloadWaits() throws Exception {
        Main_Gui gui = startProgram();
        awaitRequest();
        EventQueue.invokeLater(button(gui, "Cancel Update")::doClick);
        assertEquals(0, exits.poll(15, TimeUnit.SECONDS));
    }

    @Test
    void unreachableServerShowsTheErrorAndKeepsTheWindow() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        Main_Gui gui = startProgram();
        waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w.isShowing() && components(w).stream()
                .anyMatch(c -> c instanceof JOptionPane && "An error occured while preforming update!".equals(((JOptionPane) c).getMessage()))));
        assertTrue(gui.isShowing());
        assertNull(exits.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void copyCopiesTheFileByteForByte() throws Exception {
        byte[] content = new byte[5000];
        new java.util.Random(7).nextBytes(content);
        Files.write(Path.of("source.bin"), content);
        new Main_Gui().copy("source.bin", "copy.bin");
        awaitRequest();
        assertArrayEquals(content, Files.readAllBytes(Path.of("copy.bin")));
    }
}
