package com.brasalix.crowdsignals.data;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.Schema.Type;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericArray;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.io.DatumReader;
import org.apache.avro.util.Utf8;

/**
 * This class takes Avro log files and transforms them
 * to different other formats for viewing and consumption.
 */
public class Transformer {

	/**
	 * Returns the usage manual by way of string
	 * @return String describing the usage of the Transformer class
	 */
	public static String usage() {
		StringBuilder usage = new StringBuilder();
		usage.append("Transformer [-json] [-csv] FILELIST\n");
		usage.append("Transform files in FILELIST to JSON or CSV format\n");
		usage.append("All files in directories will be processed and gzipped files\n");
		usage.append("will be unzipped and processed");
		return usage.toString();
	}
	
	/**
	 * Main method: usage is as follows:
	 * 		Transformer [FLAGS] FILELIST
	 * 
	 *   where
	 *     FLAGS  = CMD,
	 *     CMD    = -json -> output JSON format
	 *            = -csv  -> output CSV format
	 *            = -stats -> accepted, but produces no output
	 * 
	 * 
	 * And FILELIST is a space separated list of file names and/or directory names.
	 * Directories will be processed for all files that end in ".log"
	 * and ".log.gz" files will be unzipped and processed.
	 *
	 * @param args  the command flag followed by the file list
	 */
	public static void main(String[] args) {
		// "--help" is recognised only when it is the only argument.
		if(args.length == 1 && args[0].equals("--help")){
			System.out.println(usage());
		}
		else if(args.length >= 2 && args[0].charAt(0) == '-'){
			if(!args[0].equalsIgnoreCase("-json") &&
					!args[0].equalsIgnoreCase("-csv") &&
					!args[0].equalsIgnoreCase("-stats")){
				System.out.println("Error: flag must specify: JSON, CSV, or STATS\n");
				System.out.println(usage());
				return;
			}
		}
		else{
			System.out.println("Error: flag and at least one file must be specified\n");
			System.out.println(usage());
			return;
		}
		
		// The leading '-' is stripped, and matching below is case-insensitive like the check
		// above.
		String cmdStr = args[0].substring(1);	
		String[] files = new String[args.length-1];
		for(int i=1;i<args.length;i++)
			files[i-1] = args[i];
		
		List<File> allFiles = getListOfFiles(files);
		
		/*
		 * For each file transform according to command string
		 */
		for(int i=0;i<allFiles.size();i++){
			// "stats" passes the flag check but matches no case, so it produces no output.
			switch(cmdStr.toLowerCase()){
			case "json":
			try {
				// A failing file prints its stack trace and the loop moves on to the next file.
				Transformer transformer = new Transformer();
				String result = transformer.transformStreamToJSON(allFiles.get(i));
				System.out.println(result + "\n");
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			} 
			break;
			
			case "csv":
			try {
				Transformer transformer = new Transformer();
				String result = transformer.transformToCsv(allFiles.get(i));
				System.out.println(result + "\n");
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			} 
			break;
		}//end switch
		}//for i
	}
	
	/**
	 * Utility method that gets the list of files processable by this transformer
	 * @param files
	 * @return the ".log" files found, with ".log.gz" files unzipped
	 */
	private static List<File> getListOfFiles(String[] files){
		List<File> list = new ArrayList<File>();
		for(int i=0;i<files.length;i++){
			File f = new File(files[i]);
			if(f.exists()){
				
				if(f.isDirectory()){
					//Process children of directory
					String[] subFiles = f.list();
					// A '/' is added so child names join into valid paths, e.g. "logs" and "a.log"
					// become "logs/a.log".
					String dirName = files[i].endsWith("/") ? files[i] : files[i] + "/";
					for(int j=0;j<subFiles.length;j++)
						subFiles[j] = dirName + subFiles[j];
					// Subdirectories are walked recursively. Children not ending in ".log" or
					// ".log.gz" are dropped.
					list.addAll(getListOfFiles(subFiles));
				}
				else{
					if(files[i].endsWith(".log.gz")){
						//Unzip file and add
						String unzippedName = gunzipFile(files[i]);
						// A file that fails to unzip is skipped rather than stopping the run.
						if(unzippedName != null) 
							list.add(new File(unzippedName));
					}
					else if(files[i].endsWith(".log")){
						list.add(f);
					}
				}
			}
			else{
				// Missing paths are reported and skipped; the other paths are still processed.
				System.out.println("File " + files[i] + " does not exist!");
			}
		}
		return list;
	}
	
	/**
	 * Unzip the gzipped filename and return the output file path.
	 * @param gzippedFilename
	 * @return the unzipped file path, or null on failure
	 */
	private static String gunzipFile(String gzippedFilename){
		
		// The output sits beside the input with ".log.gz" turned into ".log". For example
		// "run/day.log.gz" becomes "run/day.log". An existing file of that name is removed first.
		String outputName = gzippedFilename.replaceAll("\\.log\\.gz$", ".log");
		
		File outFile = new File(outputName);
		if(outFile.exists()){
			outFile.delete();
			System.out.println("Overwriting " + outputName);
		}
		
		byte[] buffer = new byte[1024];
		
		try (FileInputStream in = new FileInputStream(gzippedFilename);
	    	GZIPInputStream gzis = new GZIPInputStream(in);
	    	FileOutputStream out = new FileOutputStream(outputName)) {
	 
	        int len;
	        // read returns -1 at end of stream, which ends the copy.
	        while ((len = gzis.read(buffer)) > 0) {
	        	out.write(buffer, 0, len);
	        }
	    	return outputName;	 
	    }
	    catch(IOException ex){
	       ex.printStackTrace();  
	       return null;
	    }
		
	}
	
	/**
	 * Transform Avro data stream to JSON
	 * @return a summary of the transformation
	 * @throws IOException 
	 */
	public String transformStreamToJSON(File stream) throws IOException{
		StringBuilder result = new StringBuilder();
		String filename = stream.getAbsolutePath();
		
		// Every ".log" in the file name is replaced and the folder is kept. For example
		// "/data/a.log" becomes "/data/a.json".
		File outputFile = new File(stream.getAbsoluteFile().getParentFile(), stream.getName().replace(".log", ".json"));
		//Check to see if the stream exists, if not report it
		int records = 0;
		String schemaName = null;
		if(stream.exists()){
			
			//Read the stream back in
		    DatumReader<GenericRecord> datumReader = new GenericDatumReader<GenericRecord>();
		    try(DataFileReader<GenericRecord> streamReader =
		      new DataFileReader<GenericRecord>(stream, datumReader)){
		    Schema schema = streamReader.getSchema();
		    schemaName = schema.getName();
		    
		    //Now do the transform from avro to JSON
		    if(outputFile.exists()){
		    	// The file is deleted before createNewFile, because createNewFile does nothing
		    	// when the file exists.
		    	if(!outputFile.delete()){
		    		throw new IOException("Output file already exists and cannot be deleted!");
		    	}
		    }
		    
		    // If createNewFile returns false nothing is written, and the summary below still
		    // reports 0 records.
		    if(outputFile.createNewFile()){
			    
		    	try(BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile))){
		    	bw.write("[");
		    	bw.newLine();
			    // A comma goes between records but not after the last one. An empty file gives
			    // "[", a blank line and "]".
			    boolean moreRecs = streamReader.hasNext();
			    while(moreRecs){
			    	GenericRecord rec = streamReader.next();
			    	bw.write(rec.toString());
			    	moreRecs = streamReader.hasNext();
			    	if(moreRecs){
			    		bw.write(",");
			    		bw.newLine();
			    	}
			    	records++;
			    }
			    bw.newLine();
			    bw.write("]");
		    	}//try
		    }
		    }//try
		}
		else{
			result.append(filename);
			result.append(" does not exist!");
			return result.toString();
		}
		
		result.append("Transformed ");
		result.append(filename);
		result.append(" to JSON and stored in ");
		result.append(outputFile.getAbsolutePath());
		result.append("\nSchema: ");
		result.append(schemaName);
		result.append("\nRecords: ");
		result.append(records);
		
		return result.toString();
	}
	
	/**
	 * This method converts the avro file to a CSV file
	 * @param stream
	 * @return a summary of the transformation
	 * @throws IOException 
	 */
	public String transformToCsv(File stream) throws IOException{
		
		StringBuilder result = new StringBuilder();
		String filename = stream.getAbsolutePath();
		File outputFile = new File(stream.getAbsoluteFile().getParentFile(), stream.getName().replace(".log", ".csv"));
		int records = 0;
		String schemaName = null;
		//Check to see if the stream exists, if not report it
		if(stream.exists()){
			
			//Read the stream back in
		    DatumReader<GenericRecord> datumReader = new GenericDatumReader<GenericRecord>();
		    try(DataFileReader<GenericRecord> streamReader =
		      new DataFileReader<GenericRecord>(stream, datumReader)){
		    Schema schema = streamReader.getSchema();
		    schemaName = schema.getName();
		    
		    //Now do the transform from avro to CSV
		    if(outputFile.exists()){
		    	if(!outputFile.delete()){
		    		throw new IOException("Output file already exists and cannot be deleted!");
		    	}
		    }
		    
		    if(outputFile.createNewFile()){
			    
		    	try(BufferedWriter bw = new BufferedWriter(new FileWriter(outputFile))){
		    	
		    	//Put the column headers on the first line of the csv file
		    	StringBuilder header = new StringBuilder();
		    	// The header uses schema field order, and each row follows the same order, so the
		    	// columns line up.
		    	List<Field> fields = schema.getFields();
		    	Map<String, Type> typeMap = new HashMap<String, Schema.Type>();
		    	Map<String, Type> arrayTypeMap = new HashMap<String, Schema.Type>();
		    	for(int i=0;i<fields.size();i++){
		    		
		    		Field f = fields.get(i);
		    		String name = f.name();
		    		header.append(name);
		    		if(i < fields.size()-1) header.append(',');
		    		
		    		Schema fs = f.schema();
		    		Type t = fs.getType();
		    		
		    		typeMap.put(name, t);
		    		
		    		if(Type.ARRAY == t){
		    			Schema.Type et = fs.getElementType().getType();
		    			arrayTypeMap.put(name, et);
		    		}
		    		
		    	}
		    	bw.write(header.toString());
		    	bw.newLine();  
		    	
			    boolean moreRecs = streamReader.hasNext();
			    // Declared outside the record loop, so a record keeps the previous record's size
			    // unless one of its array fields sets it. With no array fields in the schema, no
			    // data rows are written and only the header appears.
			    int arraySize=0;
			    while(moreRecs){
			    	
			    	GenericRecord rec = streamReader.next();
			    	records++;
			    	
			    	//The number of lines written for a record is taken from its array fields
			    	Set<String> arrayFieldNames = arrayTypeMap.keySet();
			    	for(Iterator<String> iter = arrayFieldNames.iterator(); iter.hasNext();){
				    	String arrayName = iter.next();
			    		Type t = arrayTypeMap.get(arrayName);
				    	
			    		if(Type.BOOLEAN == t){
			    			GenericArray<Boolean> a = (GenericArray<Boolean>) rec.get(arrayName);
			    			arraySize = a.size();
			    		}
			    		else if(Type.DOUBLE == t){
			    			GenericArray<Double> a = (GenericArray<Double>) rec.get(arrayName);
			    			arraySize = a.size();
			    		}
			    		else if(Type.FLOAT == t){
			    			GenericArray<Float> a = (GenericArray<Float>) rec.get(arrayName);
			    			arraySize = a.size();
			    		}
			    		else if(Type.INT == t){
			    			GenericArray<Integer> a = (GenericArray<Integer>) rec.get(arrayName);
			    			arraySize = a.size();
			    		}
			    		else if(Type.LONG == t){
			    			GenericArray<Long> a = (GenericArray<Long>) rec.get(arrayName);
			    			arraySize = a.size();
			    		}
			    		else if(Type.STRING == t){
			    			GenericArray<String> a = (GenericArray<String>) rec.get(arrayName);
			    			arraySize = a.size();
			    		}
			    	}//iter
			    	
			    	//Use the arraySize to write the data fields to the file
			    	for(int i=0;i<arraySize;i++){
			    		StringBuilder line = new StringBuilder();
					    for(int j=0;j<fields.size();j++){
					    	String name = fields.get(j).name();
					    	Type t = typeMap.get(name);
					    	if(Type.ARRAY != t){
					    		if(Type.STRING == t){
						    		// Commas inside strings become semicolons so the value stays
						    		// in one CSV column. For example "a,b" is written as "a;b".
						    		String noCommas = rec.get(name).toString().replaceAll(",", ";");
						    		line.append(noCommas);
						    	}
					    		else{
					    			line.append(rec.get(name).toString());
					    		}
					    	}
					    	else{
					    		// Arrays whose element type is not one of these append nothing,
					    		// but the separating comma is still written.
					    		Type at = arrayTypeMap.get(name);
					    		if(Type.BOOLEAN == at){
					    			GenericArray<Boolean> a = (GenericArray<Boolean>) rec.get(name);
					    			line.append(a.get(i));
					    		}
					    		else if(Type.DOUBLE == at){
					    			GenericArray<Double> a = (GenericArray<Double>) rec.get(name);
					    			line.append(a.get(i));
					    		}
					    		else if(Type.FLOAT == at){
					    			GenericArray<Float> a = (GenericArray<Float>) rec.get(name);
					    			line.append(a.get(i));
					    		}
					    		else if(Type.INT == at){
					    			GenericArray<Integer> a = (GenericArray<Integer>) rec.get(name);
					    			line.append(a.get(i));
					    		}
					    		else if(Type.LONG == at){
					    			GenericArray<Long> a = (GenericArray<Long>) rec.get(name);
					    			if(name.equals("label_start") || name.equals("label_end")){
					    				// Avro long is divided by 1,000,000 to turn nanoseconds
					    				// into milliseconds. For example 1,500,000,000 gives 1500
					    				// ms, which prints as "00:00:01:500" when the default time
					    				// zone is UTC. The hour depends on the JVM's default time
					    				// zone.
					    				Date date = new Date(a.get(i) / 1000000L); //nanoseconds to milliseconds
					    				DateFormat formatter = new SimpleDateFormat("HH:mm:ss:SSS");
					    				String dateFormatted = formatter.format(date);
					    				line.append(dateFormatted);
					    			}
					    			else{
					    				line.append(a.get(i));
					    			}
					    		}
					    		else if(Type.STRING == at){
					    			// String elements are read as Utf8 here. The count loop above
					    			// only takes the size.
					    			GenericArray<Utf8> a = (GenericArray<Utf8>) rec.get(name);
					    			String noCommas = a.get(i).toString().replaceAll(",", ";");
						    		line.append(noCommas);
					    		}
					    	}
				    		if(j < fields.size()-1) line.append(',');
					    }
					    bw.write(line.toString());
				    	bw.newLine();
				    	
			    	}//for array size

				    moreRecs = streamReader.hasNext();
			    }
			    
			    bw.flush();
		    	}//try
		    }
		    }//try
		}
		else{
			result.append(filename);
			result.append(" does not exist!");
			return result.toString();
		}
		
		result.append("Transformed ");
		result.append(filename);
		result.append(" to CSV and stored in ");
		result.append(outputFile.getAbsolutePath());
		result.append("\nSchema: ");
		result.append(schemaName);
		result.append("\nRecords: ");
		result.append(records);
		
		return result.toString();
	}
}//class
