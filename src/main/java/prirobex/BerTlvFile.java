package prirobex;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;

/**
 * Holds at most ELEMENT_COUNT_MAX (30) records in an array that grows from 10 to 20 to 30; counts
 * and indexes are bytes, which fits within that limit.
 */
public class BerTlvFile extends ElementaryFile {
	private static final long serialVersionUID = 7953912279297289766L;

	private Record[] children;
	private byte currentNumChildren;
	private String futureVariables;

	private static final short ELEMENT_COUNT_START = 10;
	private static final short ELEMENT_COUNT_MAX = 30;

	/**
	 * @param shortFileId The Short File Identifier for this file 
	 * @param header file header which serves as a file identifier 
	 */
	public BerTlvFile(short shortFileId, byte[] header) {
		super(shortFileId, header);
		children = new Record[ELEMENT_COUNT_START];
		currentNumChildren = 0;
	}
	
	private static void copyFileArrayRefs(Record[] src, Record[] dst) {
	    // Copies only as many entries as the shorter array holds.
	    short len = (short)(src.length > dst.length ? dst.length : src.length);
		for (short i = 0; i < len; i++) {
			dst[i] = src[i];
		}
	}

	/**
	 * @param data The parsed data
	 * @param offset The offset where the data starts
	 * @param end The size of the record buffer
	 * @param length The length of the parsed data
	 * First we try to find if the data block to parse matches any child record
	 * if it's not so we create a new one. 
	 * If both the stored and the new length are 0 then deletes the record from children, returns null
	 * 
	 */
	public Record addChildren(byte[] data, short offset, short end, short length) throws FileFullException {
		// The copied data is capped at end bytes, the size of each new record buffer; with length
		// 40 and end 32, 32 bytes are copied.
		short dataLen = (short)(length > end ? end : length);
		Record child;
		
		byte i;
		byte[] childId = null;
		for (i = 0; i < currentNumChildren; i++) {
			childId = children[i].GetData();
			if (FileHeaderParser.matches(data, offset, (short)(offset + length), childId)) {
				break;
			}
		}
		if (i < currentNumChildren) {
			// td1 is the length held in the stored record, td2 the length in the new data.
			short td1 = FileHeaderParser.parseLength(childId, (short)0, (short)childId.length);
			short td2 = FileHeaderParser.parseLength(data, offset, (short)(offset + length));
			if (td1 == 0x0000 && td2 == 0x0000) {
				deleteChildren(i);
				return null;
			}
			else if (td1 == td2 && td1 != 0x0000) {
				// Same non-zero length: the stored record is overwritten in place and its buffer
				// is kept.
				System.arraycopy(data, offset, childId, 0, dataLen);
				child = children[i];
				return child;
			}
			childId = new byte[end];
			child = new Record(childId);
			System.arraycopy(data, offset, childId, 0, dataLen);
			// Differing lengths: the old record is removed and a new one appended, so the record's
			// index can change.
			deleteChildren(i);
			children[currentNumChildren++] = child;
			return child;
		} 
		else if (currentNumChildren >= (short)children.length) {
			
			//Low memory management
			if ((short)(children.length*2) <= ELEMENT_COUNT_MAX) {
				Record[] children2 = new Record[(short)(children.length*2)];
				copyFileArrayRefs(children, children2);
				children = children2;
			} else if (currentNumChildren < ELEMENT_COUNT_MAX) {
				Record[] children2 = new Record[ELEMENT_COUNT_MAX];
				copyFileArrayRefs(children, children2);
				children = children2;
			} else {
				throw FileFullException.create();
			}
		}
		byte[] recordData = new byte[end];
		System.arraycopy(data, offset, recordData, 0, dataLen);
		children[currentNumChildren++] = new Record(recordData);
		return children[(short)(currentNumChildren-1)];
	}

	@Override
	void clearContents() {
		for (byte i = 0; i < currentNumChildren; i++) {
			children[i].clearContents();
			children[i] = null;
		}
		currentNumChildren = 0;
	}

	/**
	 * Fills the gap by moving the last record into slot i, so children keep no stable order.
	 */
	protected void deleteChildren(short i) {
		children[i].clearContents();
		children[i] = null;
		currentNumChildren--;
		
		if (i < currentNumChildren) {
			children[i] = children[currentNumChildren];
		}
	}

	/**
	 * @param data Unparsed part of the data sent by the mobile application.
	 * @param offset Where the data for parsing starts
	 * @param end End offset of the data for parsing
	 * @return The child Record whose data matches the new data;
	 * if none matches a FileNotFoundException is thrown
	 */
	public Record getData(byte[] data, short offset, short end) throws FileNotFoundException {
		byte i;
		for (i = 0; i < currentNumChildren; i++) {
			if (FileHeaderParser.matches(data, offset, end, children[i].GetData())) {
				return children[i];
			}
		}
		throw FileNotFoundException.create();
	}

	@Override
	public FutureVariable getVariable(String name) {

		try {
			Gson gson = new Gson();

			// A null or malformed futureVariables string, or a missing name, ends in null.
			Collection<FutureVariable> fVariables = gson.fromJson(futureVariables,new TypeToken<Collection<FutureVariable>>() {}.getType());

			for (FutureVariable futureVariable : fVariables) {

				if (futureVariable.name.equals(name)) {
					return futureVariable;
				}
			}

		} catch (Exception e) {

		}

		return null;
	}

	@Override
	public void setVariables(String name, String type, String value) {


		// Name, type and value go in as JSON strings, so a quote in them keeps the JSON that
		// getVariable reads whole.
		Gson gson = new Gson();
		String fv = "{ 'name' : " + gson.toJson(String.valueOf(name)) + ",'type': " + gson.toJson(String.valueOf(type))
			+ ",'value' : " + gson.toJson(String.valueOf(value)) + "}" ;

		if (futureVariables == null) {
			futureVariables = "[]";
		}

		String start = futureVariables.substring(0,1);
		String end = futureVariables.substring(1);

		// Anything longer than "[]" already holds an entry, so a comma separator is needed before
		// the old entries.
		if (futureVariables.length()>4) {
			futureVariables = start + fv + ", " + end;
		} else {
			futureVariables = start + fv + end;
		}

	}
	
	/**
	 * Returns the live array, including trailing null slots beyond the current count.
	 */
	public Record[] getAllData() {
		return children;
	}

}
