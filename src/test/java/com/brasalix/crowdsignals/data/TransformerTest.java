/*
 * Tests Transformer's command-line entry point by writing small Avro container files that hold the
 * records FIRST and SECOND. Each test runs main with stdout captured, then compares the .json or
 * .csv files written beside each input and the console report. The run helper restores System.out
 * in a finally block, so a throwing main does not leave later tests writing into a buffer. Tests
 * that change the default time zone or System.err restore them the same way.
 */
package com.brasalix.crowdsignals.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TransformerTest {

	/**
	 * The schema has a string, an int and four arrays, and the CSV test expects one row per array
	 * index. Every record here therefore gives its four arrays the same length.
	 */
	private static final Schema SCHEMA = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"Signal\",\"fields\":["
			+ "{\"name\":\"name\",\"type\":\"string\"},{\"name\":\"count\",\"type\":\"int\"},"
			+ "{\"name\":\"label_start\",\"type\":{\"type\":\"array\",\"items\":\"long\"}},"
			+ "{\"name\":\"value\",\"type\":{\"type\":\"array\",\"items\":\"double\"}},"
			+ "{\"name\":\"tag\",\"type\":{\"type\":\"array\",\"items\":\"string\"}},"
			+ "{\"name\":\"ok\",\"type\":{\"type\":\"array\",\"items\":\"boolean\"}}]}");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static GenericRecord record(String name, int count, Long[] starts, Double[] values, String[] tags, Boolean[] oks) {
		GenericRecord rec = new GenericData.Record(SCHEMA);
		rec.put("name", name);
		rec.put("count", count);
		rec.put("label_start", Arrays.asList(starts));
		rec.put("value", Arrays.asList(values));
		rec.put("tag", Arrays.asList(tags));
		rec.put("ok", Arrays.asList(oks));
		return rec;
	}

	/**
	 * FIRST puts commas in name and tag to show that CSV output turns them into semicolons. The
	 * expected CSV renders its starts as nanoseconds: 1500000000 becomes 00:00:01:500 and
	 * 61000000000 becomes 00:01:01:000.
	 */
	private static final GenericRecord FIRST = record("a,b", 7, new Long[] {1500000000L, 61000000000L},
			new Double[] {0.5, 1.5}, new String[] {"x,y", "z"}, new Boolean[] {true, false});
	private static final GenericRecord SECOND = record("c", 8, new Long[] {0L}, new Double[] {2.0},
			new String[] {"w"}, new Boolean[] {true});

	private static File writeLog(File file) throws IOException {
		file.getParentFile().mkdirs();
		DataFileWriter<GenericRecord> writer = new DataFileWriter<GenericRecord>(new GenericDatumWriter<GenericRecord>(SCHEMA));
		writer.create(SCHEMA, file);
		writer.append(FIRST);
		writer.append(SECOND);
		writer.close();
		return file;
	}

	private static String run(String... args) {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Autoflush makes sure everything main prints reaches the buffer before it is read.
		System.setOut(new PrintStream(out, true));
		try {
			Transformer.main(args);
		} finally {
			System.setOut(stdout);
		}
		return out.toString();
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}

	@Test
	public void helpPrintsUsage() {
		assertEquals(Transformer.usage() + "\n", run("--help"));
	}

	@Test
	public void jsonWritesOneArrayElementPerRecordAndSummary() throws IOException {
		File log = writeLog(new File(tmp.getRoot(), "day.log"));
		String out = run("-Json", log.getPath());
		File json = new File(tmp.getRoot(), "day.json");
		// The expected JSON is each record's GenericRecord.toString, joined by ",\n" inside
		// brackets. It lands in day.json next to day.log.
		assertEquals("[\n" + FIRST + ",\n" + SECOND + "\n]", read(json));
		assertEquals("Transformed " + log.getAbsolutePath() + " to JSON and stored in " + json.getAbsolutePath()
				+ "\nSchema: Signal\nRecords: 2\n\n", out);
	}

	@Test
	public void csvWritesOneLinePerArrayIndex() throws IOException {
		TimeZone zone = TimeZone.getDefault();
		// Times in the CSV are formatted in the default zone, so it is pinned to UTC to make the
		// expected strings hold on any machine.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			File log = writeLog(new File(tmp.getRoot(), "day.log"));
			String out = run("-CSV", log.getPath());
			assertEquals("name,count,label_start,value,tag,ok\n"
					+ "a;b,7,00:00:01:500,0.5,x;y,true\n"
					+ "a;b,7,00:01:01:000,1.5,z,false\n"
					+ "c,8,00:00:00:000,2.0,w,true\n", read(new File(tmp.getRoot(), "day.csv")));
			assertTrue(out.contains(" to CSV and stored in " + new File(tmp.getRoot(), "day.csv").getAbsolutePath()
					+ "\nSchema: Signal\nRecords: 2"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void fileListWalksDirectoriesUnzipsAndReportsMissingPaths() throws IOException {
		File dir = tmp.newFolder("logs");
		writeLog(new File(dir, "a.log"));
		File sub = new File(dir, "sub");
		// The bytes are written as plain Avro first and then gzipped into sub/b.log.gz. The check
		// on sub/b.json shows that both .log and .gz are dropped from the output name.
		byte[] avro = Files.readAllBytes(writeLog(new File(tmp.getRoot(), "b.avro")).toPath());
		sub.mkdirs();
		GZIPOutputStream gz = new GZIPOutputStream(new FileOutputStream(new File(sub, "b.log.gz")));
		gz.write(avro);
		gz.close();
		// notes.txt holds no Avro data. Exactly two "Transformed" lines are expected, so it
		// produces no success report.
		Files.write(new File(dir, "notes.txt").toPath(), "a,b".getBytes());
		String missing = new File(tmp.getRoot(), "gone.log").getPath();

		// A lowercase flag is accepted. The missing path is listed first, so its message must come
		// out before the directory is walked.
		String out = run("-json", missing, dir.getPath());

		assertTrue(out.startsWith("File " + missing + " does not exist!\n"));
		assertTrue(new File(dir, "a.json").exists());
		assertTrue(read(new File(sub, "b.json")).startsWith("[\n" + FIRST));
		assertEquals(2, out.split("Transformed ").length - 1);
	}

	@Test
	public void flagsAreChecked() throws IOException {
		File log = writeLog(new File(tmp.getRoot(), "day.log"));
		assertEquals("Error: flag must specify: JSON, CSV, or STATS\n\n" + Transformer.usage() + "\n",
				run("-xml", log.getPath()));
		assertEquals("Error: flag and at least one file must be specified\n\n" + Transformer.usage() + "\n", run("-json"));
		// STATS is a valid flag yet prints nothing to stdout here.
		assertEquals("", run("-stats", log.getPath()));
		// After all three runs the folder holds only the input, so neither the error paths nor
		// STATS wrote any output files.
		assertEquals(Arrays.asList("day.log"), Arrays.asList(tmp.getRoot().list()));
	}

	@Test
	public void fileErrorsDoNotStopTheRun() throws IOException {
		File bad = new File(tmp.getRoot(), "bad.log");
		Files.write(bad.toPath(), "not avro".getBytes());
		File good = writeLog(new File(tmp.getRoot(), "good.log"));
		byte[] avro = Files.readAllBytes(good.toPath());
		avro[avro.length - 1]++; // a broken sync marker makes Avro throw a runtime exception
		File broken = new File(tmp.getRoot(), "broken.log");
		Files.write(broken.toPath(), avro);
		PrintStream stderr = System.err;
		// System.err is replaced by a discarded buffer for the duration of the run.
		System.setErr(new PrintStream(new ByteArrayOutputStream()));
		try {
			// Output begins with the good file's report, so bad and broken print nothing to stdout
			// and do not abort the later file.
			assertTrue(run("-csv", bad.getPath(), broken.getPath(), good.getPath()).startsWith("Transformed " + good.getAbsolutePath()));
		} finally {
			System.setErr(stderr);
		}
		assertTrue(new File(tmp.getRoot(), "good.csv").exists());
		assertFalse(new File(tmp.getRoot(), "bad.csv").exists());

		File none = new File(tmp.getRoot(), "none.log");
		// Called directly on a missing file, both methods return a message naming the absolute
		// path.
		assertEquals(none.getAbsolutePath() + " does not exist!", new Transformer().transformStreamToJSON(none));
		assertEquals(none.getAbsolutePath() + " does not exist!", new Transformer().transformToCsv(none));
	}
}
