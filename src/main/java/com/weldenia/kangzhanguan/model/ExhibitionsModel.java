/*
 * Carries one exhibition group: its texts, the file names of its detail image and audio, and its
 * exhibit list. It is Serializable so it can ride in an intent, which also requires
 * ExhibitionsItemModel to serialize.
 */
package com.weldenia.kangzhanguan.model;

import java.io.Serializable;
import java.util.List;

/**
 * A group read from its package's <id>.json; travels as the "model" extra.
 */
public class ExhibitionsModel implements Serializable {

	/**
	 * Fixed so serialized copies stay readable across compatible changes to the fields.
	 */
	private static final long serialVersionUID = -2301559815924187406L;
	private String id;
	private String name;
	private String imageDetail; // 详情页大图文件名
	private String desc;
	private boolean hasAudio;
	private String audio; // 音频文件名
	/**
	 * getModel hands out this list itself, not a copy, so changes made through it change the
	 * model.
	 */
	private List<ExhibitionsItemModel> model; // 展品列表

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImageDetail() {
		return imageDetail;
	}

	public void setImageDetail(String imageDetail) {
		this.imageDetail = imageDetail;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean isHasAudio() {
		return hasAudio;
	}

	public void setHasAudio(boolean hasAudio) {
		this.hasAudio = hasAudio;
	}

	public String getAudio() {
		return audio;
	}

	public void setAudio(String audio) {
		this.audio = audio;
	}

	public List<ExhibitionsItemModel> getModel() {
		return model;
	}

	public void setModel(List<ExhibitionsItemModel> model) {
		this.model = model;
	}

}
