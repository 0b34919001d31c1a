package com.soldenix.clickmobile.marsupials.Settings;

import android.util.Pair;

import com.soldenix.clickmobile.marsupials.DAO.DAOSchema;
import com.soldenix.clickmobile.marsupials.Database.DAL;
import com.soldenix.clickmobile.marsupials.ICallback;

/**
 * This class is responsible to build all the SQLite tables that
 * are needed for the application
 */
public class SettingsBuilder {

    private final static String TAG = "SettingsBuilder";

    private DAL dal;

    public SettingsBuilder(DAL dal) {
        setDal(dal);
    }

    public void setDal(DAL dal) {
        this.dal = dal;
    }

    /**
     * This method will create the needed SQLite table for the opened
     * schedule
     *
     * @param daoSchema  the schema of the new data context of the opened schedule
     * @param mCallback the callback to report the result to
     */
    public void buildTable(DAOSchema daoSchema, ICallback mCallback) {

        addItemToCollections(0, daoSchema.GetCollectionName(), new ICallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                dal.UpdateSchema(daoSchema.GetCollectionName(), daoSchema.GetCreationString(), null, new ICallback() {
                    @Override
                    public void onSuccess(Object result) {
                        dal.CreateBussinessObjectTable(daoSchema, mCallback);
                    }

                    @Override
                    public void onError(Exception e) {
                        mCallback.onError(e);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                mCallback.onError(e);
            }
        });
    }


    private void addItemToCollections(int index, String collectionName, ICallback<Boolean> mCallback) {
        dal.setObjectType(new Pair<>(index, collectionName), new ICallback() {
            @Override
            public void onSuccess(Object result) {
                mCallback.onSuccess(true);
            }

            @Override
            public void onError(Exception e) {
                mCallback.onError(e);
            }
        });
    }

    /**
     * This method will drop the struct for the opened bank
     *
     * @param daoSchema   the schema of the opened business object
     * @param mCallback  the callback to report the result to
     */
    public void dropCollection(DAOSchema daoSchema, ICallback mCallback) {
        dal.deleteObjectType(daoSchema.GetCollectionName(), new ICallback() {
            @Override
            public void onSuccess(Object result) {
                dal.deleteSetting(daoSchema.GetCollectionName(), new ICallback<Integer>() {
                    @Override
                    public void onError(Exception e) {

                    }

                    @Override
                    public void onSuccess(Integer result) {

                    }
                });
                dal.deleteBusinessObjectTable(daoSchema, mCallback);
            }

            @Override
            public void onError(Exception e) {
                mCallback.onError(e);
            }
        });
    }
}
