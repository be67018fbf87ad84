/*
 * Turns JSON payloads into bean objects and collections. Two parsers walk a JSONArray by index,
 * and three walk a JSONObject's keys, each copying fixed fields into a new bean for every entry.
 * The methods share no state. Each builds its collection lazily, so an empty input yields null
 * rather than an empty collection. Any required field that is missing or of the wrong type throws
 * JSONException out of the method, and the entries parsed so far are lost.
 */
package com.brivatia.pgymanager.util;

import android.text.TextUtils;

import com.brivatia.pgymanager.bean.Device;
import com.brivatia.pgymanager.bean.Member;
import com.brivatia.pgymanager.bean.NetGroup;
import com.brivatia.pgymanager.bean.Router;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	/**
	 * 解析网络信息
	 * @param data
	 * @return
	 * @throws JSONException
	 */
	public static ArrayList<NetGroup> parseNetGroups(JSONArray data)throws JSONException{
		// Stays null until the first element is seen, so a zero-length array makes the method
		// return null.
		ArrayList<NetGroup> netGroupList = null;
		for (int i = 0; i<data.length();i++){
			if(netGroupList == null){
				netGroupList = new ArrayList<NetGroup>();
			}
			JSONObject obj = data.getJSONObject(i);
			NetGroup netGroup = new NetGroup();
			// Each getInt or getString below throws JSONException if its key is absent, so every
			// element must carry all nine fields.
			netGroup.amount = obj.getInt("amount");
			netGroup.createtime = obj.getString("createtime");
			netGroup.memo = obj.getString("memo");
			netGroup.name = obj.getString("name");
			netGroup.networkid = obj.getInt("networkid");
			netGroup.type = obj.getInt("type");
			netGroup.updatetime = obj.getString("updatetime");
			netGroup.userid = obj.getString("userid");
			netGroup.visitoramount = obj.getInt("visitoramount");
			netGroupList.add(netGroup);
		}
		return netGroupList;
	}
	
	/**
	 * 解析router
	 * @param data
	 * @return
	 * @throws JSONException
	 */
	public static ArrayList<Router> parseRouter(JSONArray data) throws JSONException{
		// As in parseNetGroups, an empty array returns null; every element needs all six keys,
		// with isnetworked as a boolean.
		ArrayList<Router> routerlist = null;
		for (int i = 0; i< data.length(); i++){
			if(routerlist == null){
				routerlist = new ArrayList<Router>();
			}
			JSONObject obj = data.getJSONObject(i);
			Router router = new Router();
			router.isnetworked = obj.getBoolean("isnetworked");
			router.mac = obj.getString("mac");
			router.name = obj.getString("name");
			router.networkname = obj.getString("networkname");
			router.sn = obj.getString("sn");
			router.ip = obj.getString("ip");
			routerlist.add(router);
		}
		return routerlist;
	}
	
	/**
	 * 解析在线状态信息
	 * @param object
	 * @return
	 * @throws JSONException
	 */
	public static HashMap<String,String> parseOnlineStatus(JSONObject object) throws JSONException{
		HashMap<String, String> map = null;
		Iterator<String> keysItr = object.keys();
		while(keysItr.hasNext()) {  
	        String key = keysItr.next();  
	        // Each value must already be a JSON string; a number or nested object fails this cast
	        // with ClassCastException, not JSONException.
	        String value = (String) object.get(key);
	        if(map == null){
	        	map = new HashMap<String, String>();
	        }
	        map.put(key, value);
	    } 
		// Null when the object has no keys; otherwise the map holds one entry per key, keeping the
		// JSON keys as map keys.
		return map;
	}
	
	/**
	 * 解析邻居信息
	 * @param clients
	 * @return
	 * @throws JSONException
	 */
	public static ArrayList<Member> parseMembers(JSONObject clients)throws JSONException{
		ArrayList<Member> members = null;
		Iterator<String> keysItr = clients.keys();
		while(keysItr.hasNext()){
			if(members == null){
				members = new ArrayList<Member>();
			}
			Member member = new Member();
			// The JSON key is the default display name, used unless routermemo overrides it below.
			String name = keysItr.next();
			member.name = name;
			JSONObject client = clients.getJSONObject(name);
			member.clientid = client.getInt("clientid");
			member.connect_type = client.getString("connect_type");
			member.devicetype = client.getInt("devicetype");
			member.ip = client.getString("ip");
			member.iscurrent = client.getBoolean("iscurrent");
			member.sn = client.getString("sn");
			member.mac = client.getString("mac");
			member.networkid = client.getInt("networkid");
			// A missing routermemo throws JSONException here, which is swallowed so the key name
			// stays; an empty one also keeps the key name. For example, key "pc1" with routermemo
			// "Office" yields name "Office".
			try{
				if(!TextUtils.isEmpty(client.getString("routermemo"))){
					member.name = client.getString("routermemo");
				}
			}catch(JSONException e){
				// routermemo 可能不存在，此时保留原名称
			}
			// Each of the four speed objects must hold an integer speed and a unit string; if any
			// is missing, the whole parse aborts.
			member.p2p_recv_speed = client.getJSONObject("p2p_recv_speed").getInt("speed");
			member.p2p_recv_speed_unit = client.getJSONObject("p2p_recv_speed").getString("unit");
			member.p2p_send_speed = client.getJSONObject("p2p_send_speed").getInt("speed");
			member.p2p_send_speed_unit = client.getJSONObject("p2p_send_speed").getString("unit");
			member.trans_recv_speed = client.getJSONObject("trans_recv_speed").getInt("speed");
			member.trans_recv_speed_unit = client.getJSONObject("trans_recv_speed").getString("unit");
			member.trans_send_speed = client.getJSONObject("trans_send_speed").getInt("speed");
			member.trans_send_speed_unit = client.getJSONObject("trans_send_speed").getString("unit");
			members.add(member);
		}
		
		return members;
	}
	
	/**
	 * 解析设备信息
	 * @param data
	 * @return
	 * @throws JSONException
	 */
	public static ArrayList<Device> parseDevice(JSONObject data)throws JSONException{
		ArrayList<Device> devices = null;
		// Keys only label the entries and are not stored in Device; the result follows the
		// object's key iteration order.
		Iterator<String> keysItr = data.keys();
		while(keysItr.hasNext()){
			String key = keysItr.next();
			JSONObject json = data.getJSONObject(key);
			if(devices == null){
				devices = new ArrayList<Device>();
			}
			Device device = new Device();
			device.ip = json.getString("ip");
			device.brand = json.getString("brand");
			device.hostname = json.getString("hostname");
			device.mac = json.getString("mac");
			device.alias = json.getString("alias");
			device.type = json.getString("type");
			// The nested up and down objects each supply a numeric speed and its unit string,
			// which are stored separately.
			device.up_speed = json.getJSONObject("up").getInt("speed");
			device.up_speed_unit = json.getJSONObject("up").getString("unit");
			device.down_speed = json.getJSONObject("down").getInt("speed");
			device.down_speed_unit = json.getJSONObject("down").getString("unit");
			devices.add(device);
		}
		return devices;
	}
}
