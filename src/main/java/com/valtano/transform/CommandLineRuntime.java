/*
 * Runs a transform map from the command line against one file, each file in a directory, or as a
 * long-running server. setupOptions registers the options and processCommandLine reads them.
 * processCommandLine then prepares the named map once, builds a single execution context and hands
 * it to executeMap for each input. executeMap binds the source, properties and result, runs the
 * map the requested number of times, and prints timing and status. _outputWriter, _outputProps and
 * _stats are set by processCommandLine and read by executeMap, so processCommandLine must run
 * first.
 */
package com.valtano.transform;

import com.valtano.base.AppRuntimeImpl;
import com.valtano.base.Environment;
import com.valtano.transform.runtime.MapExecutionContextInternal;
import com.valtano.transform.runtime.MapRuntimeImpl;
import com.valtano.transform.runtime.RuntimeEngineInternal;
import com.valtano.util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.cli.Option;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.osgi.util.NLS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.transform.runtime.api.ExecutionStatus;
import org.talend.transform.runtime.api.MapExecutionContext;
import org.talend.transform.runtime.api.MapRuntime;
import org.talend.transform.runtime.api.RuntimeEngine;

public class CommandLineRuntime extends TransformCommandLine implements
		IApplication {

	private static final Logger _log = LoggerFactory
			.getLogger(CommandLineRuntime.class);

	public static final String OPT_MAP = "map";
	public static final String OPT_IN_FILE = "infile";
	public static final String OPT_IN_ELEM = "inelemfile";
	public static final String OPT_OUT_FILE = "outfile";
	public static final String OPT_OUT_ELEM = "outelemfile";
	public static final String OPT_TIMES = "times";
	public static final String OPT_IN_ISDIR = "indir";
	public static final String OPT_OUT_FORMAT = "outformat";
	public static final String OPT_OUT_STDOUT = "outstdout";
	public static final String OPT_OUT_AUTO_FILE = "outautofile";
	public static final String OPT_NO_INFO_RESULTS = "noinfo";
	public static final String OPT_SERVER = "server";
	public static final String OPT_MAX_THREADS = "maxthreads";
	public static final String OPT_STATS = "stats";

	static final int SAXON = 1;
	static final int QIZ = 2;
	static final int QEXO = 3;

	/**
	 * Holds map output in memory for printing after all runs. It is created only when outstdout is
	 * given and neither outfile nor outautofile is.
	 */
	StringWriter _outputWriter;
	/**
	 * Status of the latest run, kept only in batch test mode so tests can inspect it. Being
	 * static, it survives between instances until resetTest clears it.
	 */
	public static ExecutionStatus _testEs;
	/**
	 * Serializer properties passed to every run; they hold indent=yes only when outformat is
	 * indent.
	 */
	Properties _outputProps;
	boolean _stats;

	public static void resetTest() {
		_testEs = null;
	}

	public CommandLineRuntime() {
	}

	/**
	 * Handles the arguments at once through process, so building the object is what runs the
	 * command.
	 */
	public CommandLineRuntime(String[] args) {
		process(args);
	}

	protected String getProductName() {
		return Messages.CommandLineRuntime_CLRProduct;
	}

	protected String getCommandName() {
		return "java -jar tdm-api-<version>.jar -runtime";
	}

	/**
	 * Binds the input file if there is one, plus the execution and output properties, to the
	 * shared context once. It then runs the map countNum times, binding a fresh result each time.
	 * Returns the last run's status, or null when countNum is 0 or less.
	 */
	protected ExecutionStatus executeMap(RuntimeEngine rt, MapRuntime map,
			MapExecutionContextInternal ec, File inputFile, int countNum,
			boolean noInfoResults, String outFileName) throws Exception {

		ExecutionStatus results = null;

		Source source = null;
		// -1 means there is no input file, and it turns off the byte statistics below.
		long inputFileSize = -1;
		if (inputFile != null) {
			source = new StreamSource(inputFile);
			inputFileSize = inputFile.length();
		}

		// With no input file the context's source is left as it was.
		if (source != null) {
			ec.setSource(source);
		}
		if (_execProps != null) {
			ec.setExecutionProperties(_execProps);
		}

		ec.setOutputProperties(_outputProps);

		for (int i = 0; i < countNum; i++) {
			long startTime = System.currentTimeMillis();

			Result result = null;
			BufferedOutputStream outStream = null;
			// If the user specifies an outputfile name, it is easy
			if (outFileName != null) {
				// The file is truncated on each iteration, so with times set to 3 only the third
				// run's output remains.
				outStream = new BufferedOutputStream(
						new FileOutputStream(new File(outFileName)));
				result = new StreamResult(outStream);
			} else if (_outputWriter != null) {
				// All iterations write into the same writer, so repeated outputs appear one after
				// another.
				result = new StreamResult(_outputWriter);
			}

			if (result != null) {
				ec.setResult(result);
			}

			try {
				results = map.run(ec);
			} finally {
				// Closing in finally flushes the buffered file output even when run throws.
				if (outStream != null) {
					outStream.close();
				}
			}
			
			if (Environment.isBatchTestMode()) {
	            _testEs = results;
	        }

			if (_stats) {
				long totalMs = System.currentTimeMillis() - startTime;
				// Example: 2500 ms gives 2.5 seconds, and a 1,000,000-byte input then reports
				// 400000 bytes per second.
				float seconds = totalMs / 1000.0f;
				System.out.println(i
						+ " "
						+ NLS.bind(Messages.CommandLineRuntime_ExecutionTime,
								seconds));
				if (inputFileSize >= 0) {
					System.out
							.println(i
									+ " "
									+ NLS
											.bind(
													Messages.CommandLineRuntime_BytesProcessed,
													inputFileSize));
					System.out.println(i
							+ " "
							+ NLS.bind(
									Messages.CommandLineRuntime_BytesSecond,
									inputFileSize / seconds));
				}
			}

			// Status prints at severity 1 and above; with noinfo, a severity of exactly 1 is not
			// printed.
			if (results.getOverallSeverity() > 0
					&& (!noInfoResults || results.getOverallSeverity() > 1)) {
				System.out.println(results);
			}

			if (results.getOverallSeverity() > 2) {
				// An error of the map run is the command's error (exit status)
				_hadError = true;
				break;
			}

			// Counts only runs that did not stop at an error-level status.
			_timesExecuted++;
		}

		return results;
	}

	/**
	 * Reads the parsed options from _cl and prepares the map. It then picks one of three modes:
	 * server, each file in a directory, or a single input or none.
	 */
	protected void processCommandLine(String[] args) throws Exception {

		if (_log.isInfoEnabled()) {
			_log.info(NLS.bind(Messages.CommandLineRuntime_ProcessingCommand,
					Util.arrayToString(args)));
		}

		String inputFileName = null;
		String outFileName = null;
		String mapName = null;
		String countText = null;
		String formatText = null;
		boolean printOutput = false;
		boolean autoOutFile = false;
		boolean noInfoResults = false;
		boolean inputIsDir = false;
		boolean server = false;
		int maxThreads = 0;

		// Recreated on each call so that output properties from an earlier call do not carry over.
		_outputProps = new Properties();

		inputFileName = _cl.getOptionValue(OPT_IN_FILE);
		outFileName = _cl.getOptionValue(OPT_OUT_FILE);
		mapName = _cl.getOptionValue(OPT_MAP);
		if (mapName == null) {
			error(Messages.CommandLineRuntime_MissingMap);
		}

		if (_cl.hasOption(OPT_IN_ISDIR)) {
			inputIsDir = true;
		}

		if (_cl.hasOption(OPT_OUT_STDOUT)) {
			printOutput = true;
		}

		if (_cl.hasOption(OPT_OUT_AUTO_FILE)) {
			autoOutFile = true;
		}

		if (_cl.hasOption(OPT_NO_INFO_RESULTS)) {
			noInfoResults = true;
		}

		if (_cl.hasOption(OPT_STATS)) {
			_stats = true;
		}

		countText = _cl.getOptionValue(OPT_TIMES);

		formatText = _cl.getOptionValue(OPT_OUT_FORMAT);
		// Any other outformat value is ignored.
		if (formatText != null && formatText.equalsIgnoreCase("indent")) {
			_outputProps.put("indent", "yes");
		}

		if (_cl.hasOption(OPT_SERVER)) {
			server = true;
		}

		try {
			if (_cl.hasOption(OPT_MAX_THREADS)) {
				maxThreads = Integer.parseInt(_cl
						.getOptionValue(OPT_MAX_THREADS));
			}
		} catch (NumberFormatException e) {
			// A non-numeric value, such as "four", is reported through error.
			error(NLS.bind(Messages.CommandLineRuntime_NonNumericForThreads,
					OPT_MAX_THREADS)
					+ ": " + _cl.getOptionValue(OPT_MAX_THREADS));
		}

		File inputFile = null;
		if (inputFileName != null) {
			inputFile = new File(inputFileName);
			// A directory input also needs indir; without it the command reports the problem and
			// returns before the map is looked up.
			if (inputFile.isDirectory() && !inputIsDir) {
				error(Messages.CommandLineRuntime_ISpecifiedFileThatIsDir,
						false);
				return;
			}
		}

		// With outautofile but no input file, neither a file nor this writer is bound as the
		// result.
		if (outFileName == null && !autoOutFile && printOutput) {
			_outputWriter = new StringWriter();
		}

		int countNum = 1;
		if (countText != null) {
			// A non-numeric times value throws NumberFormatException out of this method.
			countNum = Integer.parseInt(countText);
			System.out
					.println(NLS.bind(Messages.CommandLineRuntime_LoopingTimes,
							countNum));
		}

		// The cast throws ClassCastException unless the engine is the internal implementation.
		RuntimeEngineInternal runtime = (RuntimeEngineInternal) _runtime;

        if (maxThreads > 0) {
            runtime.setThreadCountMax(maxThreads);
        }

        // This timing covers only map lookup and prepare, and it is printed only with stats.
        long startTime = System.currentTimeMillis();

        MapRuntime map = null;
        try {
            map = runtime.getMapRuntime(mapName);
            // Preparing once here means repeated runs and every directory file share the prepared
            // map.
            map.prepare();
            long totalMs = System.currentTimeMillis() - startTime;
            float seconds = totalMs / 1000.0f;

            if (_stats) {
                System.out.println(NLS.bind(Messages.CommandLineRuntime_MapPrepare,
                    seconds));
            }
        }
        catch (IllegalArgumentException ex) {
            error(ex.getMessage());
        }

		// One context serves every run in every mode, so settings bound in one run stay in place
		// for the next.
		MapExecutionContext ec = runtime.getMapExecutionContext();
		processFileList(ec, _fileElems);

		ExecutionStatus results = null;
		if (server) {
			// The validation outcome is read back from the context's status. Below 4, the map
			// starts asynchronously and this thread only sleeps to keep the process alive.
			map.validate(ec);
			if (ec.getExecutionStatus().getOverallSeverity() < 4) {
				map.runAsyncForever(ec);
				try {
					// 1,000,000,000 ms is about 11.6 days; only an interrupt ends the sleep early.
					Thread.sleep(1000000000);
				} catch (InterruptedException e) {
					// Stopped: the map stops too
					((MapRuntimeImpl) map).shutdown(AppRuntimeImpl.SHUTDOWN_INTERRUPT);
				}
			} else {
				// A map that can't start is reported like a failed run
				results = ec.getExecutionStatus();
				_hadError = true;
			}
		} else if (inputFile != null && inputFile.isDirectory()) {
			// listFiles gives no guaranteed order, and subdirectories are passed on like files.
			// Without outautofile, every file writes to the same outfile path, each run replacing
			// the last output. results keeps only the last file's status.
			File[] files = inputFile.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (autoOutFile) {
					// For /data/a.xml this yields /data/a.xml.out, next to the input.
					outFileName = files[i].getCanonicalPath() + ".out";
				}
				results = executeMap(runtime, map,
						(MapExecutionContextInternal) ec, files[i], countNum,
						noInfoResults, outFileName);
			}
		} else {
			// version with input file, output file or string
			if (inputFile != null && autoOutFile) {
				// This uses the same naming as the directory case, applied to the single input.
				outFileName = inputFile.getCanonicalPath() + ".out";
			}

			results = executeMap(runtime, map,
					(MapExecutionContextInternal) ec, inputFile, countNum,
					noInfoResults, outFileName);
		}

		// No results when the input directory is empty or a server ran
		if (results != null
				&& (results.getOverallSeverity() > 0)
				&& (!noInfoResults || results.getOverallSeverity() > 1)) {
			System.out.println(Messages.CommandLineRuntime_Results);
			System.out.println(results.toString());
		}

		if (_outputWriter != null) {
			_outputWriter.close();
			// Output collected from all runs and files prints once, after the status summary.
			String output = _outputWriter.toString();
			if (printOutput) {
				System.out.println(output);
			}
		}
	}

	@Override
	protected void setupOptions() {
		// Adds this command's options to the inherited ones. Of these, map, infile, outfile,
		// times, maxthreads and outformat take a value; the rest are flags.
		super.setupOptions();

		Option option = new Option(OPT_MAP, null, true,
				Messages.CommandLineRuntime_mapPathName);
		option.setArgName("path");
		_options.addOption(option);

		option = new Option(OPT_IN_FILE, null, true,
				Messages.CommandLineRuntime_inputUrlOrFilename);
		option.setArgName("filePath or URL");
		_options.addOption(option);

		option = new Option(OPT_OUT_FILE, null, true,
				Messages.CommandLineRuntime_outputUrlOrFilename);
		option.setArgName("filePath or URL");
		_options.addOption(option);

		option = new Option(OPT_TIMES, null, true,
				Messages.CommandLineRuntime_numberOfTimesExecute);
		option.setArgName("number");
		_options.addOption(option);

		option = new Option(OPT_MAX_THREADS, null, true,
				Messages.CommandLineRuntime_maxThreads);
		option.setArgName("number");
		_options.addOption(option);

		option = new Option(OPT_SERVER, null, false,
				Messages.CommandLineRuntime_runAsServer);
		_options.addOption(option);

		option = new Option(OPT_IN_ISDIR, null, false,
				Messages.CommandLineRuntime_inputIsDirectory);
		_options.addOption(option);

		option = new Option(OPT_OUT_FORMAT, null, true,
				Messages.CommandLineRuntime_outputPretty);
		option.setArgName("format");
		_options.addOption(option);

		option = new Option(OPT_OUT_STDOUT, null, false,
				Messages.CommandLineRuntime_ouputToStandardOutput);
		_options.addOption(option);

		option = new Option(OPT_OUT_AUTO_FILE, null, false,
				Messages.CommandLineRuntime_outputToInputBasedFilename);
		_options.addOption(option);

		option = new Option(OPT_NO_INFO_RESULTS, null, false,
				Messages.CommandLineRuntime_suppressInformationalResults);
		_options.addOption(option);

		option = new Option(OPT_STATS, null, false,
				Messages.CommandLineRuntime_ShowTiming);
		_options.addOption(option);
	}

	protected void createRuntime() {
		createTransformRuntime(0, 10);
	}

	public static void main(String[] args) {
		new CommandLineRuntime(args);
	}
}
