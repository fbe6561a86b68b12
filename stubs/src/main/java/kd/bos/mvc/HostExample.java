/* Stand-in for the host platform's API. */
package kd.bos.mvc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

/**
 * The start: does the host's part and no more. Opens the form whose id is given, with optional
 * custom params as JSON (a "pkId" param opens that saved bill) and an optional data folder, and
 * prints what the opened view shows.
 */
public class HostExample {

    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("usage: HostExample <formId> [customParamsJson] [dataFolder]");
            return;
        }
        if (args.length > 2) {
            System.setProperty("iep.data", args[2]);
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(args[0]);
        JSONObject params = args.length > 1 ? JSON.parseObject(args[1]) : new JSONObject();
        params.forEach(parameter::setCustomParam);
        if (params.get("pkId") != null) {
            parameter.setPkId(params.get("pkId"));
            parameter.setStatus(OperationStatus.EDIT);
        }
        System.out.print(FormView.open(parameter).describe());
    }
}
