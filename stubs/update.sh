# Sample update that stubs/UpdateServer.java hands out: a stand-in for the real installer.
# Run through the desktop association (stubs/xdg), it prints a line and writes it to update_installed.txt.
echo "Update installed on $(date)" | tee -a update_installed.txt
