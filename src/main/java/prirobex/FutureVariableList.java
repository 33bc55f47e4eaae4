/*
 * Wraps a list of FutureVariable entries; getList returns null until setList runs.
 */
package prirobex;

import java.util.List;

public class FutureVariableList {

	private List<FutureVariable> list;

	public List<FutureVariable> getList() {
		return this.list;
	}

	public void setList(List<FutureVariable> list) {
		this.list = list;
	}
}
