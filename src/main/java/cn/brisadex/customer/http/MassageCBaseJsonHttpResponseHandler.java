package cn.brisadex.customer.http;

import cn.brisadex.customer.entity.JsonRet;
import cn.brisadex.customer.interfaces.MassageCJsonInterface;
import cn.brisadex.customer.ui.DefaultGson;

import com.google.gson.JsonParser;
import com.loopj.android.http.BaseJsonHttpResponseHandler;

import java.lang.reflect.Type;

import org.apache.http.Header;

/**
 * Sorts each response by its "status" field into onSuccess, onNotLoggedIn or onFailure. The
 * library's raw onSuccess is a no-op; its raw onFailure reports, through the typed onFailure, a
 * failure that no status reply has (no body, or one without a status): its status is the HTTP
 * status and its data empty.
 */
public abstract class MassageCBaseJsonHttpResponseHandler<RightData, ErrorData> 
		extends BaseJsonHttpResponseHandler<Object> implements MassageCJsonInterface<RightData, ErrorData>{
	
	@Override
	public void onRequestSuccess(JsonRet<?> ret) {
		//do nothing
	}

	@Override
	public void onParamsError(JsonRet<ErrorData> ret) {
		//do nothing
	}

	@Override
	public void onAuthFailed(JsonRet<ErrorData> ret) {
		//do nothing
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, String rawJsonResponse, Object response) {
		//do nothing
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, Throwable throwable, String rawJsonData,
			Object errorResponse) {
		if (errorResponse == null) {
			onFailure((JsonRet<ErrorData>) DefaultGson.get().fromJson(
					"{\"status\":" + statusCode + ",\"data\":\"\"}", getErrorType()));
		}
	}
	
	public abstract void onSuccess(JsonRet<RightData> ret);

	public abstract void onFailure(JsonRet<ErrorData> ret);

	@Override
	public abstract void onNotLoggedIn(JsonRet<ErrorData> ret);
	
	@Override
	protected Object parseResponse(String rawJsonData, boolean isFailure) throws Throwable {
		//先把status字段抽出来，判断出请求类型，再决定整个response的如何解析
		final JsonParser parser = new JsonParser();
		// Throws if the body is not a JSON object or has no "status"; the raw onFailure then
		// reports it.
		Integer status = parser.parse(rawJsonData).getAsJsonObject().get("status").getAsInt();
		
		JsonRet<?> ret = null;
		// The Integer is unboxed here, so this is a numeric comparison.
		if(status == JsonRet.REQUEST_SUCCESS){
			// The whole body is parsed with getRightType(), so it must describe JsonRet<RightData>
			// and not just the payload.
			final JsonRet<RightData> successRet = (JsonRet<RightData>) DefaultGson.get().fromJson(rawJsonData, getRightType());
			ret = successRet;
			// The typed callback is posted to the handler's callback thread and is not called
			// directly from the parsing thread.
			postRunnable(new Runnable(){
				@Override
				public void run() {
					onSuccess(successRet);

				}
			});
		}else if(status == JsonRet.NOT_LOGGED_IN){
			final JsonRet<ErrorData> notLoggedInRet = (JsonRet<ErrorData>) DefaultGson.get().fromJson(rawJsonData, getErrorType());
			ret = notLoggedInRet;
			postRunnable(new Runnable(){
				@Override
				public void run() {
					onNotLoggedIn(notLoggedInRet);
				}
			});
		}else{
			// Every other status, including 400 and 403, lands in onFailure; onParamsError and
			// onAuthFailed are never called from here.
			final JsonRet<ErrorData> failureRet = (JsonRet<ErrorData>) DefaultGson.get().fromJson(rawJsonData,getErrorType());
			ret = failureRet;
			postRunnable(new Runnable(){
				@Override
				public void run() {
					onFailure(failureRet);

				}
			});
		}
		return ret;
	}

	public abstract Type getRightType();
	
	/**
	 * Must describe JsonRet<ErrorData>, because both the not-logged-in and failure bodies are
	 * parsed whole with it.
	 */
	public abstract Type getErrorType();
}
