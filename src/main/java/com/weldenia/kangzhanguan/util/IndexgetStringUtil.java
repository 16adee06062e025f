package com.weldenia.kangzhanguan.util;

public class IndexgetStringUtil {

	/**
	 * The title of part 1..8 or of the preface hall 9, as LineNavigationTextPopupWindow shows
	 * them; "" for any other index.
	 */
	public static String getString(int index) {
		switch (index) {
		case 1:
			return "第一部分: 民族危急  救亡兴起";
		case 2:
			return "第二部分：国共合作  共赴国难";
		case 3:
			return "第三部分：抗战灯塔  中流砥柱";
		case 4:
			return "第四部分：日军暴行  惨绝人寰";
		case 5:
			return "第五部分：浴血疆场  民族壮歌";
		case 6:
			return "第六部分：得道多助  国际支援";
		case 7:
			return "第七部分：历史胜利  巨大贡献";
		case 8:
			return "第八部分：以史为鉴  面向未来";
		case 9:
			return "序厅";
		default:
			return "";
		}
	}
}
