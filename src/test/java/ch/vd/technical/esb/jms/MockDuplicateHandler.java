/*
 * Duplicate check for tests: a message counts as a duplicate exactly when its business id is in a
 * list, which tests fill through getDuplicateBId.
 */
package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.DuplicateHandler;
import ch.vd.technical.esb.EsbMessage;

import java.util.ArrayList;
import java.util.List;

public class MockDuplicateHandler implements DuplicateHandler {

	List<String> duplicateBId = new ArrayList<String>();
	
	public boolean checkDuplicate(EsbMessage esbMessage) throws Exception {
		if (duplicateBId.contains(esbMessage.getBusinessId()))
			return true;
		else
			return false;
	}

	public List<String> getDuplicateBId() {
		return duplicateBId;
	}


}
