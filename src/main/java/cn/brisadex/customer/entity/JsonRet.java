/*
 * Generic envelope for server JSON replies: an integer status plus a typed data payload. It also
 * defines the known status codes and maps some of them to display messages.
 */
package cn.brisadex.customer.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class JsonRet<Data> implements Serializable{

	private static final long serialVersionUID = 836186258279623006L;
	private Integer status;
	private Data data;

	public final static int REQUEST_SUCCESS = 200;
	public final static int PARAMS_ERROR = 400;
	public final static int NOT_LOGGED_IN = 401;
	public final static int AUTH_FAILED = 403;
	
	public final static int NOT_FOUND_COUPON = 500;
	
	private static final Map<Integer, String> sStatusMap = new HashMap<Integer, String>();
	static {
		sStatusMap.put(REQUEST_SUCCESS, "请求成功");
		sStatusMap.put(PARAMS_ERROR, "请求参数错误");
		sStatusMap.put(NOT_LOGGED_IN, "尚未登录");
		sStatusMap.put(AUTH_FAILED, "身份不符合预期");
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
	
	public String getStatusString(){
		// Only 200, 400, 401 and 403 have messages; 500 or a null status yields an empty string.
		return sStatusMap.containsKey(status) ? sStatusMap.get(status) : "";
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	@Override
	public String toString() {
		return "JsonRet [status=" + status + ", data=" + data + "]";
	}
}
