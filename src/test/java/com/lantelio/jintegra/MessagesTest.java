package com.lantelio.jintegra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lantelio.spi.Manager;
import com.lantelio.spi.Translate;
import org.junit.Test;

public class MessagesTest
{
    @Test
    public void withoutTranslatorConstantsKeepTheirValues()
    {
        assertNull(Manager.get(Messages.class, Translate.class));
        assertEquals("", Messages.IS);
        assertEquals("", Messages.RPC_BIND_ERROR);
        assertEquals(Messages.ROOT_VERSION + " " + Messages.SB_VERSION, Messages.CONFIG_VERSION);
        assertEquals("1 of 2", Messages.translate("{0} of {1}", 1, 2));
    }
}
