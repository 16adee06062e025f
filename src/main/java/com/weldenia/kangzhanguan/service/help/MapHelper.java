package com.weldenia.kangzhanguan.service.help;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

import netlib.helper.BaseJsonHelper;

/**
 * A request to url with params, whose answer (a JSON object) is parsed into a Map<String, Object>.
 */
public class MapHelper extends BaseJsonHelper {
	private String url;
	private HashMap<String, String> params = new HashMap<String, String>();

	public MapHelper(Context context) {
		super(context);
	}

	public void update(String url, Map<String, String> params) {
		this.url = url;
		this.params = new HashMap<String, String>(params);
	}

	@Override
	public String createReqUrl() {
		return url;
	}

	@Override
	public HashMap<String, String> createReqParams() {
		return params;
	}

	/**
	 * @return the object's map (numbers as Double), or null when json is no JSON object
	 */
	@Override
	public Object parseJson(String json) {
		try {
			return new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {
			}.getType());
		} catch (JsonParseException e) {
			return null;
		}
	}
}
