/*
 * EsbStore implementation that delegates every read and write to an EsbStoreDataMock, adding
 * clearData and size so tests can reset the store and count stored entries.
 */
package ch.vd.technical.esb.store;

import java.io.InputStream;

import org.apache.log4j.Logger;

/**
 * Mock du store. Dès qu'un attachment est utilisé, les données passent par le store.
 */
public class EsbStoreMock implements EsbStore {

	private static final Logger		LOGGER	= Logger.getLogger(EsbStoreMock.class);

	private EsbStoreDataMock			datas	= new EsbStoreDataMock();

	@Override
	public InputStream get(String reference) throws Exception {
		return datas.get(reference);
	}

	@Override
	public String store(String domain, String context, String application, InputStream in) throws Exception {
		return datas.store(domain, context, application, in);
	}

	public void clearData() {
		datas.clearData();
	}

	public int size() {
		return datas.size();
	}

	/**
	 * Replacing the delegate does not isolate data, since EsbStoreDataMock keeps its entries in a
	 * static map.
	 */
	public void setData(EsbStoreDataMock datas) {
		this.datas = datas;
	}

}
