package com.weldenia.kangzhanguan.model;

/**
 * A group of exhibitions_list.json: its id (also its QR code), name, drawable name and part number.
 */
public class ExhibitionGroupModel {

	private String id;
	private String name;
	private String image; // drawable 名称
	private String index; // 所属部分, 1..9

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

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getIndex() {
		return index;
	}

	public void setIndex(String index) {
		this.index = index;
	}

}
