/*
 * Serves a page and JSON endpoints that start, stop and report on two background analytics
 * processes through the RunAnalytics singleton. Both POST endpoints forward their param value to
 * one private method. That method chooses between starting and stopping from the value alone, not
 * from the path. The status endpoint reads process ids from checkProc. Replies use the integer
 * codes 1 and 0 for success and failure.
 */
package com.cyletra.ale.webapp;

import com.cyletra.ale.nbapi.launch.RunAnalytics;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/debugui")
public class DebugUI {

	private static Logger LOG = LoggerFactory.getLogger(DebugUI.class);
	final static int SUCCESS = 1;
	final static int FAILURE = 0;

	@RequestMapping(method = RequestMethod.GET)
	public String debugUi() {
		LOG.debug("debugui");
		return "debugui";
	}

	@RequestMapping(value = "/start", method = RequestMethod.POST)
	@ResponseBody
	public String startUi(@RequestParam(value = "param") String action) {
		return startStop(action);
	}

	@RequestMapping(value = "/stop", method = RequestMethod.POST)
	@ResponseBody
	public String stopUi(@RequestParam(value = "param") String action) {
		return startStop(action);
	}

	/**
	 * procRunning is SUCCESS only when checkProc returns at least two ids and the first two are
	 * both positive. Example: [1234, 0] and a one-entry list each give FAILURE with the
	 * inconsistent-state message. [0, 0] gives FAILURE with no message, and a null or empty list
	 * gives FAILURE alone.
	 */
	@RequestMapping(value = "/status", method = RequestMethod.GET)
	@ResponseBody
	public String statusUi() {
		JsonObject json = new JsonObject();
		RunAnalytics ra = RunAnalytics.getInstance();
		List<Integer> pidList = ra.checkProc();
		if (pidList != null && !pidList.isEmpty()) {
			if (pidList.size() < 2) {
				json.addProperty("procRunning", FAILURE);
				json.addProperty(
						"message",
						"Analytics in inconsistent state. Either [Analytics is running and ui not running] or [Analytics is not running and ui is running]. Login to cli and check 'ls_analytics.py -h ...' and 'uicli.py' are running, uiserver in ls_analytics.py is running and feed_ploc in uicli.py is running");
			} else {
				if (pidList.get(0) > 0 && pidList.get(1) > 0) {
					json.addProperty("procRunning", SUCCESS);
				} else if ((pidList.get(0) > 0 && pidList.get(1) <= 0)
						|| (pidList.get(0) <= 0 && pidList.get(1) > 0)) {
					json.addProperty("procRunning", FAILURE);
					json.addProperty(
							"message",
							"Analytics in inconsistent state. Either [Analytics is running and ui not running] or [Analytics is not running and ui is running]. Login to cli and check 'ls_analytics.py -h ...' and 'uicli.py' are running, uiserver in ls_analytics.py is running and feed_ploc in uicli.py is running");
				} else {
					json.addProperty("procRunning", FAILURE);
				}
			}
		} else {
			json.addProperty("procRunning", FAILURE);
		}
		return new GsonBuilder().serializeNulls()
				.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
				.create().toJson(json);
	}

	/**
	 * Any action other than start, compared ignoring case, stops the processes, so stop, STOP or
	 * an unknown word all lead to stopProc.
	 */
	private String startStop(String action) {
		RunAnalytics ra = RunAnalytics.getInstance();
		JsonObject json = new JsonObject();
		if (action.equalsIgnoreCase("start")) {
			LOG.info("Launching background processes ...");
			List<Integer> pids = new ArrayList<Integer>();
			try {
				pids = ra.checkNStart();
				// Index 0 is written as ls_analytics and every later index overwrites uicli, so
				// with three ids the last one wins. Example: [101, 202] gives
				// {"ls_analytics":101,"uicli":202,"status":1}.
				for (int i = 0; i < pids.size(); i++) {
					if(i == 0) {
						json.addProperty("ls_analytics", pids.get(i));
					} else {
						json.addProperty("uicli", pids.get(i));
					}
				}
				json.addProperty("status", SUCCESS);
				LOG.info("Launched background processes ...");
			} catch (Throwable t) {
				// Properties added before the failure stay in the reply alongside message and
				// status 0.
				LOG.error(
						"Error launching background process. Message:"
								+ t.getMessage(), t);
				json.addProperty(
						"message",
						"Error launching background process. Message="
								+ t.getMessage());
				json.addProperty("status", FAILURE);
			}
		} else {
			LOG.info("Terminating background processes ...");
			try {
				List<Boolean> stats = ra.stopProc();
				// The stop results are labelled in the opposite order to the start ids: index 0 is
				// uicli and every later index is ls_analytics.
				for (int i = 0; i < stats.size(); i++) {
					if(i == 0) {
						json.addProperty("uicli", stats.get(i));
					} else {
						json.addProperty("ls_analytics", stats.get(i));
					}
				}
				json.addProperty("status", SUCCESS);
				LOG.info("Terminated background processes ...");
			} catch (Throwable t) {
				LOG.error(
						"Error terminating background process. Message:"
								+ t.getMessage(), t);
				json.addProperty(
						"message",
						"Error terminating background process. Message="
								+ t.getMessage());
				json.addProperty("status", FAILURE);
			}
		}
		return new GsonBuilder().serializeNulls()
				.setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE)
				.create().toJson(json);
	}
}
