package com.brivotra.beijingserv.http;

import com.brivotra.beijingserv.util.AppRunInfo;
import java.net.URLEncoder;

public class HttpBridge
{

	/**
	 * 信息拉取接口地址
	 * 
	 * @param device
	 *            设备标识
	 * @param num
	 *            一次请求的数据条数
	 * @param actionType
	 *            请求动作类型
	 * @param pubTime
	 *            发布时间
	 * 
	 * @return 完整的query url
	 */
	public static String getPullUrl(String device, int num, String actionType, String pubTime)
	{
		// The server base becomes part of the format pattern, so a '%' in it would be read as a
		// specifier. Arguments are inserted as given, not URL-encoded. Pass condition through
		// charToUTF first if it may hold reserved characters.
		String httpUrl = String.format(AppRunInfo.getServer() + "/getInfos?deviceid=%s&num=%d&actionType=%s&pubTime=%s",
			device, num, actionType, pubTime);
		return httpUrl;
	}

	/**
	 * 搜索查询接口地址
	 * 
	 * @param device
	 *            设备标识
	 * @param type
	 *            搜索类型
	 * @param num
	 *            查询返回的数量
	 * @param condition
	 *            查询的语句
	 * 
	 * @return 完整的query url
	 */
	public static String getSearchUrl(String device, String type, int num, String condition)
	{
		String httpUrl = String.format(AppRunInfo.getServer() + "/searchInfos?deviceid=%s&type=%s&num=%d&condition=%s",
			device, type, num, condition);
		return httpUrl;
	}

	public static String getEnvUrl()
	{
		// No placeholders, so format returns the pattern unchanged.
		String httpUrl = String.format(AppRunInfo.getServer() + "/getLimits?");
		return httpUrl;
	}
	
	/**
	 * Spaces become '+'. Any failure, including a null str, is caught and returns null.
	 */
	public static String charToUTF(String str)
	{
		String result=null;
		try
		{
			result = URLEncoder.encode(str, "UTF-8");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}
}
