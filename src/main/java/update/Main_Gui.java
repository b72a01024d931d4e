package update;

import java.awt.Desktop;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;

public class Main_Gui extends javax.swing.JFrame {

    private final String emptyText = "";
    private File licenseFile = new File("license.properties");
    private File configFile = new File("config.properties");

    /**
     * This creates a JFrame with:
     * <ul>
     * <li>A cancel button
     * <li>A Launch Button
     * <li>A JTextArea for information display
     * </ul>
     */
    public Main_Gui() {
        setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);

        //Create a JPanel called contentPanel
        contentPanel = new javax.swing.JPanel();
        contentPanel.setLayout(new java.awt.BorderLayout());
        //Create a JPanel called buttonPanel
        buttonPanel = new javax.swing.JPanel();
        buttonPanel.setLayout(new java.awt.FlowLayout());
        //Create a JTextArea called output Area
        outputArea = new javax.swing.JTextArea();
        //Create a JScrollPane called scrollPane
        scrollPane = new javax.swing.JScrollPane();
        //Add the output Area to the scroll pane
        scrollPane.setViewportView(outputArea);
        //Create a button that mimics the usual launch application button
        launchButton = new javax.swing.JButton();
        launchButton.setText("Launch App");//Change text to "Launch App"
        launchButton.setEnabled(false);
        //The scenerio will disable the launch button then enable it if the download is complete
        launchButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                //When the button is clicked
                Desktop desktop = Desktop.getDesktop();
                try {
                    //Launch the targetted application file
                    desktop.open(new File("weighbridge_update.exe"));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(null, "An error occured while preforming update!");
                }

                //Close the program
                System.exit(0);
            }
        });
        //add the launch button to the buttonPanel
        buttonPanel.add(launchButton);
        //Create a button that mimics the usual cancel button
        cancelButton = new javax.swing.JButton();
        cancelButton.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                //When the button is clicked, close the program at once
                System.exit(0);
            }
        });
        cancelButton.setText("Cancel Update");
        buttonPanel.add(cancelButton);
        //Add the button panel and the output JPanel to the main content panel
        contentPanel.add(scrollPane, java.awt.BorderLayout.CENTER);
        contentPanel.add(buttonPanel, java.awt.BorderLayout.SOUTH);
        this.add(contentPanel);
        this.pack();
        this.setSize(500, 400);


        //Read the ssoid from the license file then take the last 4 character from the end of lic
        //Connect to server and start downloading
        //The fetched data is ssoid and last 4 characters in lic

        outputArea.setText("Contacting Download Server...");
        //Initiate the worker thread that does the downloading
        workerThread = new Thread(new Runnable() {

            public void run() {
                try {
                    Boolean blnConnected = false;
                    String ssoid = null;
                    String licensetype = null;
                    String usedotnet = "1";

                    Properties licenseDefaults = new Properties();
                    Properties configurationDefaults = new Properties();

                    try {
                        Properties licenseProperty = new Properties(licenseDefaults);
                        Properties configurationProperty = new Properties(configurationDefaults);
                        try (FileReader reader2 = new FileReader(licenseFile); FileReader reader = new FileReader(configFile)) {
                            licenseProperty.load(reader2);
                            configurationProperty.load(reader);
                        }
                        ssoid = licenseProperty.getProperty("ssoidlicense");
                        licensetype = licenseProperty.getProperty("lic").substring((licenseProperty.getProperty("lic").length() - 4));
                        //if usedotnet cell exist
                        if (configurationProperty.getProperty("usedotnet") != null) {
                            usedotnet = configurationProperty.getProperty("usedotnet");
                        } else {
                            usedotnet = "1";
                        }
                    } catch (FileNotFoundException ex) {
                        Logger.getLogger(Main_Gui.class.getName()).log(Level.SEVERE, null, ex);
                    }
                    String link = "https://www.updates.example/download2_uk.php?ssoid=" + ssoid + "&key=" + licensetype + "&usedotnet=" + usedotnet;
                    URL url = new URL(link);
                    URLConnection con = url.openConnection();
                    con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11");
                    try (InputStream in = con.getInputStream()) {
                        long contentLength = con.getContentLength();
                        java.awt.EventQueue.invokeLater(() -> outputArea.setText(outputArea.getText() + "\nDownloding file...\nUpdate Size(compressed): " + contentLength + " Bytes"));

                        try (BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(new File(System.getProperty("user.dir") + "/weighbridge_update.exe")))) {
                            byte[] buffer = new byte[32768];
                            int bytesRead;
                            while ((bytesRead = in.read(buffer)) != -1) {
                                bout.write(buffer, 0, bytesRead);
                            }
                            bout.flush();
                        }
                    }
                    java.awt.EventQueue.invokeLater(() -> {
                        outputArea.setText(outputArea.getText() + "\nDownload Complete!");
                        //After the file has been downloaded, setting the following things:
                        launchButton.setEnabled(true);//Enable Launch Button
                    });
                    Desktop desktop = Desktop.getDesktop();
                    try {
                        desktop.open(new File("weighbridge_update.exe"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        JOptionPane.showMessageDialog(null, "An error occured while preforming update!");
                    }

                    System.exit(0);
                    outputArea.setText(outputArea.getText() + "\nUpdate Finished!");

                    outputArea.setText(outputArea.getText() + "\nPreforming clean up...");
                    File delFile = new File("weighbridge_update.exe");
                    delFile.delete();

                } catch (Exception ex) {
                    ex.printStackTrace();
                    JOptionPane.showMessageDialog(null, "An error occured while preforming update!");
                }

            }
        });
        //Initiate and run the worker thread
        workerThread.start();
    }

    public static void main(String args[]) {
        java.awt.EventQueue.invokeLater(new Runnable() {

            public void run() {
                new Main_Gui().setVisible(true);
            }
        });
    }

    public void copy(String srFile, String dtFile) throws IOException {
        File f1 = new File(srFile);
        File f2 = new File(dtFile);
        try (InputStream in = new FileInputStream(f1); OutputStream out = new FileOutputStream(f2)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }
    private javax.swing.JTextArea outputArea;
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton launchButton;
    private javax.swing.JScrollPane scrollPane;
    private Thread workerThread;
    private javax.swing.JPanel contentPanel;
    private javax.swing.JPanel buttonPanel;
}
