/*
 * Opens a given folio through the injected FolioOpenController: postConstruct makes that folio the
 * operation's owner, and doWork passes it to openFolio once injection has set the controller.
 */
package com.evlaria.vector.free01.library.operation;

import com.evlaria.vector.free01.library.FolioOpenController;
import com.evlaria.vector.free01.model.Folio;

import javax.inject.Inject;

public class ViewFolio extends Operation<Void>
{
    @Inject FolioOpenController _folioOpenController;
    Folio _folio;

    protected ViewFolio(Folio folio)
    {
        super(false);
        _folio = folio;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();

        setOwner(_folio);
    }

    @Override
    protected void doWork() throws Throwable
    {
        _folioOpenController.openFolio(_folio);
    }
}
