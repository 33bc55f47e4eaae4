package prirobex;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;

/**
 * Sub-class of File that represents a dedicated file.
 */
public class DedicatedFile extends File {

	/**
	 * Specify any file type
	 */
	public static final byte SPECIFY_ANY = (byte) (0x01 | 0x02);

	/**
	 * Specify only EF file type
	 */
	public static final byte SPECIFY_EF = 0x01;

	/**
	 * Specify only DF file type
	 */
	public static final byte SPECIFY_DF = 0x02;

	/**
	 * Current number of children - 1 byte, so can only support up to MAX_BYTE number of children
	 */
	private byte currentNumChildren = (byte) 0;

	/**
	 * Initial number of children nodes in DF
	 */
	private static final short CHILDREN_COUNT_START = (short) 10;

	/**
	 * Implementation limit to the number of children that can be in DF.
	 */
	private static final short CHILDREN_COUNT_MAX = (byte) 30;

	/**
	 * Array of file nodes
	 */
	private File[] children = new File[CHILDREN_COUNT_START];

	/**
	 * Children must all be DedicatedFile or ElementaryFile for typed lookups to match them.
	 */
	private static final long serialVersionUID = 1234567L;

	/**
	 * JSON array of FutureVariable entries, null until the first variable is set.
	 */
	private String futureVariables;

	/**
	 * Constructs an instance and assign it a file identifier and a list of tag-length-value.
	 *
	 * @param pFileId the file identifier
	 * @param fcp     buffer containing the list of tag-length-value
	 */
	public DedicatedFile(final short pFileId, final byte[] fcp) {
		super(pFileId, fcp);
	}// Constructor

	/**
	 * Copy all contents of sourceArray reference into destArray. If the destArray is smaller in size then the copy
	 * would be truncated
	 *
	 * @param sourceArray Array to copy from
	 * @param destArray   Array to copy to
	 */
	private static void copyFileArrayRefs(final File[] sourceArray, final File[] destArray) {
		// Copies min(source, dest) references, e.g. 10 into 20 copies 10.
		final short size = (short) (sourceArray.length > destArray.length ? destArray.length : sourceArray.length);
		for (short i = 0; i < size; i++) {
			destArray[i] = sourceArray[i];
		}
	}

	/**
	 * Links a new node to the list of children nodes.
	 *
	 * @param child the node to add to the list of children nodes
	 * @throws FileFullException if there is no room in this DF for the new child
	 */
	public void addChildren(final File child) throws FileFullException {
		// Capacity grows 10 -> 20 -> 30; once 30 children exist the next add throws
		// FileFullException.
		if (currentNumChildren >= children.length) {
			final File[] bigger;
			if ((short) (children.length * 2) <= CHILDREN_COUNT_MAX) {
				// Double the array size
				bigger = new File[(short) (children.length * 2)];
				// Copy exisitng references
				copyFileArrayRefs(children, bigger);
			} else if (currentNumChildren < CHILDREN_COUNT_MAX) {
				// Grow the array to the maximum size
				bigger = new File[CHILDREN_COUNT_MAX];
				// Copy exisitng references
				copyFileArrayRefs(children, bigger);
			} else { // Out of space
				throw FileFullException.create();
			}
			// Finally replace children as new array
			children = bigger;
		}
		// The count is a byte, so CHILDREN_COUNT_MAX must stay below 128.
		children[currentNumChildren++] = child;
	}// addChildren

	/**
	 * Clear all content of file
	 */
	@Override
	void clearContents() {
		// The count is reset once every child has been cleared, so later calls see no entries.
		for (short i = 0; i < currentNumChildren; i++) {
			children[i].clearContents();
			children[i] = null;
		}
		currentNumChildren = (byte) 0;
	}

	/**
	 * Unlinks the child node with the given file identifier, if any, from the list of children nodes.
	 *
	 * @param childFileID the file identifier of the node to remove
	 * @throws FileNotFoundException if there is no child node with the given file identifier
	 */
	public void deleteChildren(final short childFileID) throws FileNotFoundException {
		short toDelete = -1;
		for (short i = 0; i < currentNumChildren; i++) {
			// Only the first child with this id is removed.
			if (childFileID == children[i].getFileID()) {
				// If we find matching File ID
				toDelete = i;
				break;
			}
		}
		if (toDelete == -1) {
			throw FileNotFoundException.create();
		} else {
			// Order is not kept: the last child moves into the freed slot, so delete shifts no
			// other entries.
			children[toDelete] = null;
			currentNumChildren = (byte) (currentNumChildren - 1);
			// Swap last child to toDelete position only if necessary
			if (toDelete < currentNumChildren) {
				children[toDelete] = children[currentNumChildren];
			}
		}//if else
	}// deleteChildren

	/**
	 * Looks for the node with the given file identifier among the descendants (children, grand children, etc), if any,
	 * of this node.
	 *
	 * @param fileID   the file identifier to find
	 * @param specify  whether the search should be for DF, EF or either
	 * @return the node among the descendants with the same file identifier
	 * @throws FileNotFoundException if no node with the given file identifier among the descendants, or if the first
	 *                               match is not of the specified type
	 */
	public File findChildrenRec(final short fileID, final byte specify) throws FileNotFoundException {
		// Depth-first: a child's subtree is searched before its later siblings, so the first match
		// in that order wins.
		for (short i = 0; i < currentNumChildren; i++) {
			if (children[i].getFileID() == fileID) {
				// A direct child with the id but of the wrong type ends the whole search with
				// FileNotFoundException, even if a matching file exists deeper.
				if ((specify == SPECIFY_ANY) //
					|| ((specify == SPECIFY_DF) && (children[i] instanceof DedicatedFile)) //
					|| ((specify == SPECIFY_EF) && (children[i] instanceof ElementaryFile))) {
					return children[i];
				}
				// Matching identifier but wrong file type
				throw FileNotFoundException.create();
			} else {
				// Only if children is not a DedicatedFile skip it
				if (children[i] instanceof DedicatedFile) {
					try {
						// A miss in the subtree is caught so the loop goes on to the next sibling.
						return ((DedicatedFile) children[i]).findChildrenRec(fileID, specify);
					} catch (FileNotFoundException fnfe) {
						// Eat exception and move on to next one
					}
				}
			}
		}// for
		// Not found
		throw FileNotFoundException.create();
	}//findChildrenRec

	/**
	 * Looks for the DedicatedFile with the given DF name among the descendants (children, grand children, etc), if any,
	 * of this node.
	 *
	 * @param buffer  buffer containing the name of the DF to find
	 * @param offset  the position where to find the first byte of the AID to find
	 * @param length  the length of the name to find
	 * @return {@code DedicatedFile} with the name among the descendants
	 * @throws FileNotFoundException if no dedicated file with the given name among the descendants
	 */
	public DedicatedFile findDedicatedFileByNameRec(final byte[] buffer, final short offset, final short length)
		throws FileNotFoundException {
		for (short i = 0; i < currentNumChildren; i++) {
			if (children[i] instanceof DedicatedFile) {
				// Only DFs are compared; a parent is tested before its own descendants.
				if (((DedicatedFile) children[i]).isName(buffer, offset, length)) {
					return (DedicatedFile) children[i];
				} else {
					try {
						return ((DedicatedFile) children[i]).findDedicatedFileByNameRec(buffer, offset, length);
					} catch (FileNotFoundException fnfe) {
						// Eat exception and move on to next one
					}
				}
			}
		}//for
		throw FileNotFoundException.create();
	}//findDedicatedFileByNameRec

	@Override
	public FutureVariable getVariable(final String variableName) {
		// A null or unparsable futureVariables, or a null list, makes this return null rather than
		// throw.
		try {
			Gson gson = new Gson();
			final Collection<FutureVariable> listVariable = gson
				.fromJson(this.futureVariables, new TypeToken<List<FutureVariable>>() {
				}.getType());

			for (FutureVariable var : listVariable) {
				// The first entry with the name wins, so an older entry shadows a newer one with
				// the same name.
				if (var.name.equals(variableName)) {
					return var;
				}
			}
		} catch (Exception ignored) {
		}

		return null;
	}

	/**
	 * Compares the name contained in the buffer with the name of this file.
	 *
	 * @param buffer  the buffer containing the name to compare with this file's name
	 * @param offset  the position where to find the first byte of the name to compare
	 * @param length  the length of the name to compare
	 * @return {@code true} if the name in the buffer is equal to this file's name
	 */
	public boolean isName(final byte[] buffer, final short offset, final short length) {
		boolean bEqual;
		try {
			// Locate the DF name tag (0x84) in the FCP
			final short moffset = FileHeaderParser.parseOffset(fcp, (short) 2, (short) fcp[1], (byte) 0x84);
			// Names of a different length never match, before any bytes are compared.
			if (length != FileHeaderParser.readLength(fcp, (short) (moffset + 1))) {
				bEqual = false;
			} else {
				bEqual = (ByteRanges.compareBytes(buffer, offset, //
					fcp, (short) (moffset + 1 + FileHeaderParser.lengthFieldSize(length)), //
					length) == 0);
			}
		} catch (FileNotFoundException fnfe) {
			bEqual = false;
		} catch (CardDataException e) {
			bEqual = false;
		}
		return bEqual;
	}// isName

	@Override
	public void setVariables(final String variableName, final String variableType, final String variableValue) {
		// Start print JSON
		String newJson = "{ 'name' : '" + variableName + "','type': '" + variableType + "','value' : '"
			+ variableValue.replace("\\", "\\\\").replace("'", "\\'") + "'}";
		if (futureVariables == null) {
			futureVariables = "[]";
		}

		// Inserts the new object right after '[', so the newest variable comes first in the list.
		final String head = futureVariables.substring(0, 1);
		final String tail = futureVariables.substring(1);
		// Any length over 4 counts as holding entries, so a comma goes after the new object; "[]"
		// gets none.
		if (futureVariables.length() > 4) {
			newJson += ", ";
		}

		// Re-construct the new json
		futureVariables = head + newJson + tail;

	}

	/**
	 * @return the array of children nodes of this node.
	 */
	public File[] getAllFiles() {
		// Returns the backing array; slots past the child count are null or stale.
		return children;
	}

	@Override
	public String getFutureVariables() {
		return this.futureVariables;
	}

	@Override
	public void setFutureVariables(String variables) {
		this.futureVariables = variables;
	}
}
