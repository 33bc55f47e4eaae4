package prirobex;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;
import java.util.List;

/**
 * Short file id is derived from the file id; variables are kept the same way as in DedicatedFile.
 */
public abstract class ElementaryFile extends File {

	private static final long serialVersionUID = 7953912279297289766L;

	/**
	 * Lower 5 bits of the file identifier.
	 */
	private final byte shortFileID;

	private String futureVariables;

	/**
	 * Constructs an instance and assign it a file identifier and a list of tag-length-value.
	 *
	 * @param pFileId the file identifier
	 * @param fcp     buffer containing the list of tag-length-value
	 */
	public ElementaryFile(final short pFileId, final byte[] fcp) {
		super(pFileId, fcp);
		// Note that the sfid is the lower 5 bits of the fid
		this.shortFileID = (byte) (pFileId & (byte) 0x1F);
	}

	@Override
	public FutureVariable getVariable(final String variableName) {
		// Null or unparsable JSON yields null, not an exception.
		try {
			Gson gson = new Gson();
			final Collection<FutureVariable> listVariable = gson
				.fromJson(this.futureVariables, new TypeToken<List<FutureVariable>>() {
				}.getType());

			for (FutureVariable var : listVariable) {
				if (var.name.equals(variableName)) {
					return var;
				}
			}
		} catch (Exception ignored) {
		}

		return null;
	}

	@Override
	public void setVariables(final String variableName, final String variableType, final String variableValue) {
		// Start print JSON
		final Gson gson = new Gson();
		String newJson = "{ 'name' : " + gson.toJson(String.valueOf(variableName)) + ",'type': "
			+ gson.toJson(String.valueOf(variableType)) + ",'value' : " + gson.toJson(String.valueOf(variableValue)) + "}";
		if (this.futureVariables == null) {
			this.futureVariables = "[]";
		}

		// New entries go to the front; the comma is added only when the list already has content.
		final String head = this.futureVariables.substring(0, 1);
		final String tail = this.futureVariables.substring(1);
		if (this.futureVariables.length() > 4) {
			newJson += ", ";
		}

		// Re-construct the new json
		this.futureVariables = head + newJson + tail;
	}

	@Override
	public String getFutureVariables() {
		return this.futureVariables;
	}

	/**
	 * @return the lower 5 bits of this file's identifier.
	 */
	public byte getShortFileID() {
		return shortFileID;
	}

	@Override
	public void setFutureVariables(String variables) {
		this.futureVariables = variables;
	}
}
