/*
 * Persists the app settings held in static fields of Define to a data.json file in the working
 * directory, and restores them from it. save() builds a JSON object and hands its text to
 * saveDataToFile. load() reads the text back with loadDataFromFile and copies each key that is
 * present into Define, so absent keys keep their current values.
 */
package com.mj.leapvpn.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.mj.leapvpn.Define;
import com.mj.leapvpn.model.Location;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class DataUtil {

	public static void save() {
		JSONObject json = new JSONObject();
		// The location is stored as its own JSON string nested inside the object, so load() has to
		// parse it a second time into a Location.
		json.put("currentLocation", JSON.toJSONString(Define.currentLocation));
		// Flags are written as strings such as "true", and load() turns them back into booleans
		// with getBoolean.
		json.put("autoStart", String.valueOf(Define.autoStart));
		json.put("autoConnect", String.valueOf(Define.autoConnect));
		json.put("pac", String.valueOf(Define.pac));
		json.put("autoLogin", String.valueOf(Define.autoLogin));
		if (Define.user != null) {
			json.put("username", Define.user.getUsername());
			// The password is written only when auto login is on. Otherwise no password key
			// appears and load() leaves Define.password unchanged.
			if (Define.autoLogin) {
				json.put("password", String.valueOf(Define.user.getPassword()));
			}
		}
		if (Define.neverShowMessageDialog != null) {
			json.put("neverShowMessageDialog", Define.neverShowMessageDialog);
		}
		// The path depends on user.dir, so save() and load() share a file only when started from
		// the same working directory.
		String dataPathName = System.getProperty("user.dir") + "/data.json";
		saveDataToFile(dataPathName, json.toString());
	}

	public static void load() {
		String dataPathName = System.getProperty("user.dir") + "/data.json";
		String data = loadDataFromFile(dataPathName);
		if (data == null)
			return;
		JSONObject json = JSONObject.parseObject(data);
		// Each key is applied only when present, so a file without a key does not reset that
		// setting.
		if (json.getString("currentLocation") != null) {
			Define.currentLocation = JSON.parseObject(
					json.getString("currentLocation"),
					new TypeReference<Location>() {
					});
		}
		if (json.getString("autoStart") != null) {
			Define.autoStart = json.getBoolean("autoStart");
		}
		if (json.getString("autoConnect") != null) {
			Define.autoConnect = json.getBoolean("autoConnect");
		}
		if (json.getString("pac") != null) {
			Define.pac = json.getBoolean("pac");
		}
		if (json.getString("autoLogin") != null) {
			Define.autoLogin = json.getBoolean("autoLogin");
		}
		// Restored credentials go into Define.username and Define.password, not into Define.user,
		// which is what save() reads from.
		if (json.getString("username") != null) {
			Define.username = json.getString("username");
		}
		if (json.getString("password") != null) {
			Define.password = json.getString("password");
		}
		if (json.getString("neverShowMessageDialog") != null) {
			Define.neverShowMessageDialog = json
					.getString("neverShowMessageDialog");
		}
	}

	/**
	 * 保存数据到文件
	 */
	public static void saveDataToFile(String pathName, String sourceString) {
		BufferedWriter writer = null;
		File file = new File(pathName);
		// If creating the file fails, the error is only printed and the write below is still
		// attempted.
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		try {
			// The false flag opens the file for overwrite, so each save replaces the whole
			// previous content.
			writer = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file, false), "UTF-8"));
			writer.write(sourceString);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 从文件中读取数据
	 */
	public static String loadDataFromFile(String pathName) {
		File file = new File(pathName);
		if (!file.exists() || (file.exists() && file.isDirectory()))
			return null;

		BufferedReader reader = null;
		String laststr = "";
		try {
			FileInputStream fileInputStream = new FileInputStream(pathName);
			InputStreamReader inputStreamReader = new InputStreamReader(
					fileInputStream, "UTF-8");
			reader = new BufferedReader(inputStreamReader);
			String tempString = null;
			// readLine drops line breaks, so lines are joined with no separator. This does no harm
			// to JSON text, where line breaks can only be whitespace between tokens.
			while ((tempString = reader.readLine()) != null) {
				laststr += tempString;
			}
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Any partial text is discarded on error, so the caller sees null rather than a
			// truncated document.
			laststr = "";
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// A read error or an empty file gives null too, so load() keeps the defaults.
		return laststr.isEmpty() ? null : laststr;
	}
}
