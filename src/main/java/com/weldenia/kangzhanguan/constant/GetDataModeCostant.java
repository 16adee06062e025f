package com.weldenia.kangzhanguan.constant;

/**
 * A mode is passed as a task parameter and read back afterwards; TO_SERVER marks a submit request.
 */
public interface GetDataModeCostant {
	
	 int LOAD_MODE=0;               ///第一次数据加载模式
	 int REFRESH_MODE=1;			///下拉刷新模式
	 int MORE_MODE=2;			    ///上拉加载更多 模式
	 int TO_SERVER=3;				///数据提交服务器  模式
}
