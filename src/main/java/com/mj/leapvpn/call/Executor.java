/*
 * Base class for the platform runners that manage a local runtime executable kept in a runtime
 * folder under the working directory. Call uses its methods in order: createRuntimeDirectory and
 * downloadExecutableFile if the binary is missing, extractGeoFiles for PAC mode, then
 * startWithUrl. startWithUrl stops any earlier process, fetches a config from the URL, writes it
 * to config.json, launches the binary with run and removes the config once output appears.
 * Subclasses supply the file name and how the system proxy is switched on and off. process is the
 * one live runtime and is cleared by stop.
 */
package com.mj.leapvpn.call;

import com.mj.leapvpn.Define;
import com.mj.leapvpn.call.util.PlatformDetection;
import com.mj.leapvpn.util.HttpUtils;
import com.mj.leapvpn.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class Executor {
    /**
     * Read from user.dir when the object is created, so the runtime folder follows the directory
     * the app was launched from.
     */
    public String runtimePath = System.getProperty("user.dir") + "/runtime";
    public String exeFileName;
    public File runtime = new File(runtimePath);
    public File exeFile;
    public Process process;

    public Executor(String exeFileName) {
        this.exeFileName = exeFileName;
        this.exeFile = new File(runtimePath + "/" + exeFileName);
    }

    public void createRuntimeDirectory() {
        // A plain file in the way is deleted and replaced by a directory, while an existing
        // directory is kept as it is.
        if (runtime.exists()) {
            if (runtime.isFile()) {
                runtime.delete();
                runtime.mkdirs();
            }
        } else {
            runtime.mkdirs();
        }
    }

    /**
     * Both geo files are rewritten from the bundled copies on every call, replacing any existing
     * ones, and a failed copy is printed without stopping the second file.
     */
    public void extractGeoFiles() {
        File file = new File(runtimePath + "/geoip.dat");
        if (!file.exists()) {
            try {
                Utils.copyFileUsingFileStreams(Utils.getFile("geoip.dat"), file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            file.delete();
            try {
                Utils.copyFileUsingFileStreams(Utils.getFile("geoip.dat"), file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        file = new File(runtimePath + "/geosite.dat");
        if (!file.exists()) {
            try {
                Utils.copyFileUsingFileStreams(Utils.getFile("geosite.dat"), file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            file.delete();
            try {
                Utils.copyFileUsingFileStreams(Utils.getFile("geosite.dat"), file);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean downloadExecutableFile(HttpUtils.OnDownloadProgress onDownloadProgress) {
        // An existing binary counts as a successful download and is not fetched again.
        if (exeFile.exists()) {
            return true;
        }
        PlatformDetection platformDetection = new PlatformDetection();
        // The download address is the server base followed by the OS, a hyphen and the
        // architecture as reported by PlatformDetection.
        return HttpUtils.download(Define.server + platformDetection.getOs() + "-" + platformDetection.getArch(), runtimePath + "/" + exeFileName, onDownloadProgress);
    }

    /**
     * Returns false, with the runtime not started, when its config cannot be fetched or written.
     */
    public boolean startWithUrl(String url) {
        // Ending any earlier process first keeps at most one runtime running per executor.
        stop();

        // The old config is removed before the fetch, so a failed fetch leaves no config behind.
        new File(runtimePath + "/config.json").delete();
        String config = HttpUtils.quickGet(url);
        if (config == null) {
            return false;
        }
        try {
            new File(runtimePath + "/config.json").createNewFile();

            try (FileWriter fileWriter = new FileWriter(runtimePath + "/config.json")) {
                fileWriter.write(config);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        try {
            // Standard error is merged into standard output so one reader drains both.
            process = new ProcessBuilder(runtimePath + "/" + exeFileName, "run").redirectErrorStream(true).start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            new Thread(() -> {
                try {
                    // Wait for the first output lines, then remove the config file
                    for (int i = 0; i <= 3; i++) {
                        // Four lines are read (i from 0 to 3), and if the output ends sooner the
                        // thread returns and config.json stays on disk.
                        if (reader.readLine() == null) {
                            return;
                        }
                    }
                    new File(runtimePath + "/config.json").delete();
                    // The rest of the output is read and dropped, so the runtime never blocks on a
                    // full pipe.
                    while (reader.readLine() != null) {
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    new File(runtimePath + "/config.json").delete();
                }
            }).start();
        } catch (IOException e) {
            e.printStackTrace();
            // A failed launch removes the config it just wrote before returning false.
            new File(runtimePath + "/config.json").delete();
            return false;
        }
        // True means the process was launched, not that it has read its config or is serving
        // connections.
        return true;
    }

    public void stop() {
        if (process != null) {
            // Kills the process without waiting and clears the field, so a second stop does
            // nothing.
            process.destroyForcibly();
            process = null;
        }
    }

    public abstract void enableProxy();
    public abstract void disableProxy();
}
