/*
 * Holds the upload state of one changed object: its id, change-set number, revision, the deletion
 * and indirect flags, the object itself, and what came back from the server (key, error, success
 * flag). Apart from revision, the fields are package-private, so code in the same package can set
 * them directly instead of through the setters.
 */
package com.soldenix.clickmobile.marsupials.DAO;

public class DirtyPropertySet
{
	public static final int REVISION_NONE = -1;

	int id;
	int changeSet;
	/**
	 * Stays at REVISION_NONE (-1) until setRevision is called.
	 */
	private int revision = REVISION_NONE;
	boolean isDeleted;
	DAOObject daoObject;
	int returnedKeyFromServer;
	boolean isIndirect;
	String error;
	boolean uploadedSuccessfully;

	public DirtyPropertySet(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}

	public void setChangeSet(int changeSet)
	{
		this.changeSet = changeSet;
	}

	public void setDeleted(boolean isDeleted)
	{
		this.isDeleted = isDeleted;
	}

	public boolean isIndirect()
	{
		return isIndirect;
	}

	public void setIndirect(boolean isIndirect)
	{
		this.isIndirect = isIndirect;
	}

	public DAOObject getDaoObject()
	{
		return daoObject;
	}

	public void setDaoObject(DAOObject daoObject)
	{
		this.daoObject = daoObject;
	}

	public int getChangeSet()
	{
		return changeSet;
	}

	public boolean isDeleted()
	{
		return isDeleted;
	}

	public int getReturnedKeyFromServer()
	{
		return returnedKeyFromServer;
	}

	public void setReturnedKeyFromServer(int returnedKeyFromServer)
	{
		this.returnedKeyFromServer = returnedKeyFromServer;
	}

	@Override
	public String toString()
	{
		// Only the deletion flag, change set and object are printed; id, revision and upload
		// results are left out.
		return "isDeleted: " + isDeleted + ", changeSet: " + changeSet + ", daoObject: " + daoObject;
	}

	public String getError()
	{
		return error;
	}

	public void setError(String error)
	{
		this.error = error;
	}

	public boolean isUploadedSuccessfully()
	{
		return uploadedSuccessfully;
	}

	public void setUploadedSuccessfully(boolean uploadedSuccessfully)
	{
		this.uploadedSuccessfully = uploadedSuccessfully;
	}

	public void setRevision(int revision)
	{
		this.revision = revision;
	}

	public int getRevision()
	{
		return revision;
	}
}
