package com.valtano.transform.runtime;

import com.valtano.base.Environment;
import com.valtano.transform.Types;
import com.valtano.transform.func.functions.JavaNode;
import com.valtano.transform.map.MapNode;
import com.valtano.transform.runtime.rep.RepRuntime;

import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.stream.StreamResult;

import org.eclipse.osgi.util.NLS;
import org.talend.transform.runtime.api.MapRuntime;

public class RuntimeSupport extends org.talend.transform.runtime.common.RuntimeSupport {

	/**
	 * Indicates if a rep runtime needs a date format converter.
	 * 
	 * @param repNode
	 *            may be null
	 * @param dataType
	 *            the data type to check
	 * @return true if the data type is in the date category and the rep
	 *         runtime does not provide its own converter
	 */
	public static boolean isNeedsDateConvert(RepRuntime repNode, int dataType) {
		// A null rep is treated as having no converter of its own, so a date-category type then
		// always needs conversion.
		boolean needsDate;
		if (repNode != null)
			needsDate = !repNode.isProvidesDateConverter();
		else
			needsDate = true;

		if (Types.isCategory(103, dataType) && needsDate)
			return true;

		return false;
	}

	/**
	 * Produces the expression needed to access a runtime support method The
	 * code produced should go in front of a method argument list.
	 * 
	 */
	public static void emitRuntimeSupportCall(StringBuffer sb, String function) {

		// Produces the mangled class name, a colon and the function name; the caller appends the
		// argument list directly after this.
		sb.append(JavaNode.getMangledClassName(RuntimeSupport.class.getName()));
		sb.append(":");
		sb.append(function);
	}

	public static final String EXECUTE_MAP = "executeMap";

	public static void executeMap(String mapPath, String[] properties) {

		// Runs the named map in a fresh execution context taken from the caller's runtime. It
		// shares the caller's execution status, so status items from the called map land with the
		// caller's.
		MapExecutionContextInternal ec = MapRuntimeImpl.getThreadExecutionContext();

		MapExecutionContextInternal newEc = (MapExecutionContextInternal) ec.getRuntime().getMapExecutionContext();

		RuntimeTestContext tc = ec.getTestContext();

		// Only a test run looks up and resets the target map first; an unknown path adds a status
		// item and returns without running anything.
		if (tc != null) {
			MapNode mapNode = (MapNode) ec.getRuntime().findMainNodeFullPath(mapPath);
			if (mapNode == null) {
				StatusItemImpl re = (StatusItemImpl) ec.getExecutionStatusInternal().addItem(4, 322, null);

				re.setText(NLS.bind(Messages.RuntimeSupport_MapPath, mapPath));
				return;
			}

			// Force this map to be repopulated with a clean runtime state
			mapNode.resetMapRuntime();
		}

		Map<String, Object> props = new HashMap<String, Object>();

		// Properties come as alternating name/value entries
		for (int i = 0; i < properties.length; i += 2)
			props.put(properties[i], properties[i + 1]);

		newEc.setExecutionProperties(props);
		newEc.setExecutionStatus((ExecutionStatusInternal) ec.getExecutionStatus());

		MapRuntime mapRuntime = ec.getRuntime().getMapRuntime(mapPath);
		// A missing runtime is reported as a status item rather than thrown, and the map is not
		// run.
		if (mapRuntime == null) {
			StatusItemImpl re = (StatusItemImpl) ec.getExecutionStatusInternal().addItem(4, 322, null);

			re.setText(NLS.bind(Messages.RuntimeSupport_MapPath, mapPath));
			return;
		}
		newEc.setMapRuntime((MapOrStructRuntimeInternal) mapRuntime);

		StreamResult sr = null;
		if (tc != null) {
			// The test context is replaced by one tied to the new context before setup, so setup
			// and result display both work against the called map.
			tc = tc.createCalledMapTestContext(newEc);
			newEc.setTestContext(tc);
			sr = tc.executeSetupWriteToSingleStream(newEc, (MapOrStructRuntimeInternal) mapRuntime, null);
		}

		mapRuntime.run(newEc);

		if (tc != null)
			tc.displayCalledMapResults(newEc, sr);

	}

	public static String getCurrentDateTime() {
		OffsetDateTime dateTime = OffsetDateTime.now();
		// In batch test mode a fixed time replaces the clock so the formatted output stays the
		// same from run to run.
		if (Environment.isBatchTestMode())
			dateTime = Environment._testDateTime;

		return formatDateTime(dateTime);
	}

}
