/*
 * Holds one article as plain string fields with getters and setters. Being Serializable, the whole
 * object can be put into an intent and read back on another screen.
 */
package com.weldenia.kangzhanguan.model;

import java.io.Serializable;

/**
 * A news or topic article; travels as the "model" extra.
 */
public class AdviceItemModel implements Serializable {

	/**
	 * A fixed id lets a serialized copy still read back after compatible changes to the class.
	 */
	private static final long serialVersionUID = 2817730915243166121L;
	/**
	 * Every field is a String and stays null until its setter runs; nothing here checks the
	 * values.
	 */
	private String id;
	private String name; // 标题
	private String summary;
	private String releaseTime; // yyyy-MM-dd HH:mm:ss
	private String sourceFrom;
	private String imageList; // 列表图片地址
	private String detail;
	private String imageDetail; // 详情图片地址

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

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getReleaseTime() {
		return releaseTime;
	}

	public void setReleaseTime(String releaseTime) {
		this.releaseTime = releaseTime;
	}

	public String getSourceFrom() {
		return sourceFrom;
	}

	public void setSourceFrom(String sourceFrom) {
		this.sourceFrom = sourceFrom;
	}

	public String getImageList() {
		return imageList;
	}

	public void setImageList(String imageList) {
		this.imageList = imageList;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public String getImageDetail() {
		return imageDetail;
	}

	public void setImageDetail(String imageDetail) {
		this.imageDetail = imageDetail;
	}

}
