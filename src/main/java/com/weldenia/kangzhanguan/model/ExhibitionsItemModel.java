/*
 * Serializable bean holding five string fields of one exhibition item, with plain getters and
 * setters that store values unchanged and do no checks.
 */
package com.weldenia.kangzhanguan.model;

import java.io.Serializable;

public class ExhibitionsItemModel implements Serializable {
	
	/**
	 * A fixed serialVersionUID keeps previously serialized instances readable. Changing it makes
	 * them fail to deserialize.
	 */
	private static final long serialVersionUID = 4548598598871058352L;
	private String itemName; // 展览名称
	private String itemImageList; // 显示在列表页的图片
	private String itemImageDetail; // 显示在详情页的图片
	private String itemDetail; // 展览详情
	private String itemImageLarge; // 展览高清大图

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemImageList() {
		return itemImageList;
	}

	public void setItemImageList(String itemImageList) {
		this.itemImageList = itemImageList;
	}

	public String getItemImageDetail() {
		return itemImageDetail;
	}

	public void setItemImageDetail(String itemImageDetail) {
		this.itemImageDetail = itemImageDetail;
	}

	public String getItemDetail() {
		return itemDetail;
	}

	public void setItemDetail(String itemDetail) {
		this.itemDetail = itemDetail;
	}

	public String getItemImageLarge() {
		return itemImageLarge;
	}

	public void setItemImageLarge(String itemImageLarge) {
		this.itemImageLarge = itemImageLarge;
	}

}
