/*
 * Error handler for tests that appends the business id of each failing message, in order and with
 * repeats, to a list that getErrors returns.
 */
package ch.vd.technical.esb.jms;

import ch.vd.technical.esb.ErrorHandler;
import ch.vd.technical.esb.EsbMessage;
import ch.vd.technical.esb.EsbMessageException;

import java.util.ArrayList;
import java.util.List;

public class MockErrorHandler implements ErrorHandler {

	List<String> errors = new ArrayList<String>();
	
	public void onError(EsbMessage esbMessage, EsbMessageException esbMessageException) throws Exception {
		errors.add(esbMessage.getBusinessId());
	}

	public List<String> getErrors() {
		return errors;
	}

}
