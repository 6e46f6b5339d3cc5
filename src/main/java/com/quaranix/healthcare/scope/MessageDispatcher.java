package com.quaranix.healthcare.scope;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Tracks sent commands and matches incoming records to them, resending on error records.
 */
class MessageDispatcher {

    private ILogger logger = ConfigurationFactory.getLogger(MessageDispatcher.class);
    private Stethoscope stethoscope;

    /**
     * Commands that were sent and are still waiting for a response.
     */
    ArrayList<ParserPipeline> sentCommands = new ArrayList<ParserPipeline>();
    private Hashtable<Class<?>, ArrayList<Class<? extends StethoscopeParser>>> responseTypeCache = new Hashtable<Class <?>, ArrayList<Class <? extends StethoscopeParser>>>();
    private ArrayList<Class<? extends StethoscopeParser>> ignoredRecordTypes = new ArrayList<Class<? extends StethoscopeParser>>();

    MessageDispatcher(Stethoscope stethoscope) {
        this.stethoscope = stethoscope;
        ignoredRecordTypes.add(ButtonRecordType.class);
        ignoredRecordTypes.add(ControlButtonRecordType.class);
        ignoredRecordTypes.add(AudioStreamRecordType.class);
        ignoredRecordTypes.add(StatusRecordType.class);
    }

    final void registerCommand(ParserPipeline parserPipeline) {
        // No parsers
        if (parserPipeline.getParsers().size() == 0) {
    		return;
    	}

        // Log the command so that sent commands can be traced.
    	logger.debug("Sent "+parserPipeline.getClass().getSimpleName());

        synchronized(sentCommands) {
            // A pipeline already pending is not added twice.
            if (!sentCommands.contains(parserPipeline)) {
                sentCommands.add(parserPipeline);
            }
        }
    }

    /**
     * A zero or negative timeout waits until a matching record arrives or the command is dropped
     * after its errors; a timeout or a drop returns silently.
     */
    final void registerCommandAndWait(ParserPipeline parserPipeline, int milliseconds) {
        synchronized (parserPipeline) {
            // Log the command so that sent commands can be traced.
            logger.debug("Sent "+parserPipeline.getClass().getSimpleName());

            if (parserPipeline.getParsers().size() == 0) {
                return;
            }

            registerCommand(parserPipeline);

            try {
                if (milliseconds > 0) {  // wait for specified amount of time
                    parserPipeline.wait(milliseconds);
                } else {                 // wait indefinitely for notification
                    parserPipeline.wait();
                }

            } catch (InterruptedException e) {
                Thread.interrupted(); // clear interrupted flag
                logger.warn("The thread was interrupted while trying to send "+parserPipeline.getClass().getSimpleName()+" command.");
            }
        } // end synchronize
    }

    final void dispatchRecord(StethoscopeParser recordType) {
        logger.debug("Recieved "+recordType.getClass().getSimpleName());

        // Unsolicited records never complete a pending command.
        if (ignoredRecordTypes.contains(recordType.getClass())) {
            return;
        }

        ParserPipeline parserPipeline = findPendingCommand(recordType);
        if (parserPipeline == null) {
            return;
        }

        // An error record means the command was not accepted; send it again up to 3 times.
        if (recordType.getClass() == CommandErrorHandler.class) {
            // On the fourth error record the command is dropped and a thread waiting for it is
            // woken, as a timeout would.
            int resendCount = parserPipeline.getResendCount();
            resendCount++;

            if (resendCount > 3) {
                logger.warn("A commands was send 3 times and not acknowledge 3 times.");
                synchronized(sentCommands) {
                    sentCommands.remove(parserPipeline);
                }
                synchronized(parserPipeline) {
                    parserPipeline.notify();
                }

                return;
            }

            // Send the original sent command again
            stethoscope.sendCommand(parserPipeline);
            parserPipeline.setResendCount(resendCount);

        } else {
            // Notify threads waiting for this record type that the success has come.
            synchronized(parserPipeline) {
                // notify wakes only one thread waiting on this pipeline.
                parserPipeline.notify();
            }
            synchronized (sentCommands) {
                sentCommands.remove(parserPipeline);
            }
        }
    }

    /**
     * The first pending command whose parser list contains the record's class wins.
     */
    private ParserPipeline findPendingCommand(StethoscopeParser recordType) {
        ParserPipeline sentCommand = null;

        synchronized (sentCommands) {
            for (ParserPipeline parserPipeline : sentCommands) {
                ArrayList<Class<? extends StethoscopeParser>> responseRecordTypes = null;
                // Parser lists are cached per pipeline class, so later changes to a pipeline's
                // parsers are not seen.
                if (responseTypeCache.containsKey(parserPipeline.getClass())) {
                    responseRecordTypes =  responseTypeCache.get(parserPipeline.getClass());

                } else {
                    responseRecordTypes = parserPipeline.getParsers();
                    responseTypeCache.put(parserPipeline.getClass(), responseRecordTypes);
                }

                if (responseRecordTypes.contains(recordType.getClass())) {
                    sentCommand = parserPipeline;
                    break;
                }
            }
        } // end synchronize

        return sentCommand;
    }
}
