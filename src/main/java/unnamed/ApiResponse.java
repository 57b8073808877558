/*
 * Pulls a status and a message out of a parsed JSON reply so callers can ask whether the call
 * reported "ok" or "error".
 */
package unnamed;

import org.json.JSONObject;

public class ApiResponse {

    private String status;
    private String message;

    public ApiResponse(JSONObject json){
        try {
            // When the reply has no "info" object, this constructor leaves status and message
            // null, not empty.
            if(json.has("info")){
                 status = (json.getJSONObject("info").has("status")) ? json.getJSONObject("info").getString("status"): "";
                 message = (json.getJSONObject("info").has("msg")) ? json.getJSONObject("info").getString("msg") : "";
            }

            // A top-level "message" is read after "info", so it overrides any "info.msg" value.
            if(json.has("message")){
                message = json.getString("message");
            }
        } catch (Exception e){
            // On a parse error, fields keep whatever was assigned before the exception.
            e.printStackTrace();
        }
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    public boolean isError(){
        return "error".equals(status) ? true : false;
    }

    public boolean isOk(){
        return "ok".equals(status) ? true : false;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Empty strings here make both isOk and isError return false.
     */
    public ApiResponse() {
        message = "";
        status = "";
    }
}
