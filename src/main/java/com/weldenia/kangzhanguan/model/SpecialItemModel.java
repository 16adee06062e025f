/*
 * Holds one topic's id, name, text and two image addresses as strings. It is serializable so the
 * whole object can travel between screens.
 */
package com.weldenia.kangzhanguan.model;

import java.io.Serializable;

/**
 * A topic; travels as the "model" extra.
 */
public class SpecialItemModel implements Serializable {

	/**
	 * A fixed id keeps serialized copies readable across compatible changes to the class.
	 */
	private static final long serialVersionUID = -6391802216714453027L;
	private String id;
	private String name;
	private String image_list; // 列表图片地址
	private String image; // 详情图片地址
	private String detail;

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

	public String getImage_list() {
		return image_list;
	}

	public void setImage_list(String image_list) {
		this.image_list = image_list;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

}
