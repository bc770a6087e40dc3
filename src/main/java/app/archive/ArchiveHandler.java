/*
 * Opens an archive with a native 7-Zip, RAR or EGG tool, either to test that it unpacks or to list
 * its entries and extract the first level.dat that lies inside a target directory. testArchive and
 * extractLevelFile store the archive, type code and password in fields, and every private helper
 * reads those fields, so one of the two public methods must run before any helper. Each helper
 * clears the tool's listener list, registers its own callbacks, runs the tool and, for 7-Zip and
 * RAR, clears the listeners and cancels the tool again in a finally block. The cancelled,
 * useFallback and enteredPassword fields carry state from one call to the next; a quick 7-Zip
 * failure on a RAR-type archive sets useFallback so that later tests and extractions go straight
 * to the RAR tool.
 */
package app.archive;

import android.content.Context;
import android.text.format.Formatter;

import decorder.scapDec.Un7Zip;
import decorder.scapDec.UnEgg;
import decorder.scapDec.UnRar;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.test.flashtest.util.LogUtil;
import org.test.flashtest.util.StringUtils;
import org.test.flashtest.zip.seven.ISevenNotify;

import textutil.StringSplitter;
import egg.EggListener;
import egg.EggTask;
import model.ArchiveEntry;
import extract.ArchiveMethodIds;
import extract.RarTask;
import extract.SevenZipTask;

/**
 * Tests archives (7-Zip, RAR, EGG) and extracts the level.dat entry from them.
 */
public class ArchiveHandler {
    
    /**
     * Context
     */
    private Context context;
    
    /**
     * 파일 Archive
     */
    private File archiveFile;
    
    /**
     * Archive type code; 85 selects the EGG path, 82 and 92 the RAR path
     */
    private int archiveType;
    
    /**
     * 패스워드
     */
    private String password;
    
    /**
     * 찾아야할 파일의 이름 *
     */
    private final String levelFileName = "level.dat";

    /**
     * 파일 리스트
     */
    private ArrayList fileEntries;
        
    /**
     * Set when the running operation should be cancelled.
     */
    private boolean cancelled = false;
    
    /**
     * Raw archive listing delivered by the listing listener.
     */
    private String[] rawListing = null;

    /**
     * The error code (if any) from the last listing
     */
    private int errorCode = 0;
    
    /**
     * Password handed to the native tasks; reset after a failed operation.
     */
    private String enteredPassword = "";
    
    /**
     * Set when 7-Zip fails within two seconds on a RAR type archive.
     * The RAR tool is used instead from then on.
     */
    private boolean useFallback = false;
    
    /**
     * 생성자
     * @param context
     */
    public ArchiveHandler(Context context) {
        // The context is used only by Formatter.formatFileSize, when the listing methods turn
        // entry sizes into display text.
        this.context = context;
        // The entry list starts empty, and every listing method clears it before filling it, so it
        // holds the entries of the latest listing only.
        fileEntries = new ArrayList();
    }
    
    /**
     * Extracts the level.dat File from the 7Zip Archive
     * 
     * @param entry 7Zip Archive Entry from which the level.dat should get read
     * @return 20, if Password protected, otherwise 0
     */
    private Long extractLevelFrom7Zip(final File mapFile, 
            final ArchiveEntry entry, 
            final File[] levelFile) {
        
        // Any exception from setup or extraction is logged and falls through to the final return
        // of 0, so an error and a success return the same value; callers tell them apart only by
        // whether levelFile[0] was set.
        try {
            // A cancel raised before this call skips the native tool entirely and leaves levelFile
            // untouched.
            if (cancelled) {
            	return 0L;
            }
            // The onFileStart callback fills this with the absolute output path of the first
            // reported name that stays inside mapFile; later names are ignored because the builder
            // is only appended to while it is empty.
            final StringBuilder strBuilder = new StringBuilder();
            // Only one index is requested, the archive index of the given entry; the list is
            // copied into the long[] that the task's extract call expects.
            final List<Long> indicesToRead = new ArrayList<Long>();
            indicesToRead.add(Long.valueOf(entry.index));
            final long[] indices = new long[indicesToRead.size()];
            for (int i=0;i<indicesToRead.size();i++) {
                indices[i] = indicesToRead.get(i);
            }
            
            // The tool extracts under mapFile, which is why the names it reports are joined to
            // mapFile's path in the callback below.
            SevenZipTask szip = new SevenZipTask();
            szip.outputPath = mapFile.getAbsolutePath();
            try {
                // init must succeed before the password and listener are set; a failed init
                // returns 0 with levelFile untouched.
                boolean init =szip.init(archiveFile);
                if (!init) {
        	        LogUtil.d("Zipper", "7Zip 파일 압축해제 실패");
        	        return 0L;
                }
                szip.enteredPassword = enteredPassword;
                // Un7Zip's listeners are managed through static calls, so the list is cleared
                // first to drop any listener left by an earlier operation before this call's own
                // listener is added.
                Un7Zip.clearListener();
                Un7Zip.addListener(new ISevenNotify() {
                    @Override
                    public void onWrite(int write) {
                        // Each callback checks the cancel flag, so a cancel takes effect at the
                        // tool's next write, file start or file end event rather than immediately.
                        if (cancelled)
                            Un7Zip.cancelTask();
                    }
                    
                    @Override
                    public void onFileStart(String name) {
                        if (cancelled)
                            Un7Zip.cancelTask();
                        // A name is joined to mapFile only if isWithin says it resolves inside
                        // mapFile; e.g. with mapFile /sdcard/map, world/level.dat gives
                        // /sdcard/map/world/level.dat and /level.dat gives /sdcard/map/level.dat,
                        // while ../x is dropped.
                        if (StringUtils.isNotNull(name) && isWithin(mapFile, name)) {
                        	String path = mapFile.getAbsolutePath();
                        	if (!name.startsWith("/")) { path += "/"; }
                        	path = path +  name;
                            	if (strBuilder.length() == 0) { strBuilder.append(path); }
                        }
                    }
                    
                    @Override
                    public void onFileEnd(String name) {
                        if (cancelled)
                            Un7Zip.cancelTask();
                    }
                    
                    @Override
                    public void onProgress(int percent) {
                    }
                    
                    @Override
                    public void onListing(String[] items) {
                    }
                });
                // The start time lets a failure be classed as quick, which decides below whether
                // the RAR tool is tried.
                long start = System.currentTimeMillis();
                // The method id follows the type code: 86 takes TYPE_86_METHOD, 82, 92 and 128
                // take RAR_METHOD, and any other code takes DEFAULT_METHOD.
                int operationResult = szip.extract(indices, 
                        (archiveType == 86)?
                                ArchiveMethodIds.TYPE_86_METHOD:(
                                        (archiveType != 82 &&
                                        archiveType != 92 &&
                                        archiveType != 128)?
                                                ArchiveMethodIds.DEFAULT_METHOD:ArchiveMethodIds.RAR_METHOD), 
                        password);
                // Result 0 is success; if no reported name passed the isWithin check, the builder
                // is still empty and levelFile[0] becomes a File with an empty path.
                if (operationResult == 0) {
                	levelFile[0] = new File(strBuilder.toString());
                } 
               
                else if (20 == operationResult) {
                    // Password protected
                    LogUtil.d("Zipper", "Enter Password:");
                    // Result 20 marks both the task and the entry as encrypted, resets
                    // enteredPassword and returns 20 with levelFile left unset.
                    szip.setEncrypted(true);
                    entry.encrypted = true;
                    enteredPassword = "";
                    return 20L;
                } else if (255 != operationResult) {
                    // Any result other than 0, 20 and 255 is handled as a failure; 255 falls
                    // through with no reset and no fallback.
                    enteredPassword = "";
                    LogUtil.d("Zipper", "Failed to List (7zip)");
                    // The RAR tool is tried only for type codes 82, 92 and 128 and only if 7-Zip
                    // failed in under 2000 ms; e.g. a failure after 1500 ms retries with RAR, one
                    // after 2500 ms returns 0.
                    if ((archiveType == 82 || 
                            archiveType == 92 ||
                            archiveType == 128) &&
                            (System.currentTimeMillis() - start) < 2000) {
                        // Setting useFallback here makes later testArchive calls for 82 or 92 and
                        // later extractLevelFile calls use the RAR tool directly.
                        useFallback = true;
                        // Fall back to the RAR tool
                        Long entries = extractLevelFromRar(mapFile, entry, levelFile);
                        // The retry runs inside the try, so the finally block below still clears
                        // and cancels Un7Zip after the RAR attempt has returned its 20 or 0.
                        return entries;
                    }
                }
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                try {
                	// Clearing and cancelling in finally leaves no Un7Zip listener holding this
                	// call's builder or levelFile once the method returns, whatever the outcome;
                	// errors from this cleanup are ignored.
                	Un7Zip.clearListener();
                    Un7Zip.cancelTask();
                } catch (Exception ee) {
                    // pass
                }
                indicesToRead.clear();
            }
        }
        catch (Exception err) {
           LogUtil.e(err);
        }
       return 0L;
    }
    
    /**
     * Checks whether the 7zip archive can be unpacked or not
     * 
     * @param sevenZipFile target directory handed to the 7Zip tool
     * @return true, if the archive tests without error, otherwise false
     */
    private boolean checkSevenZip(final File sevenZipFile) {
        
        try {
            if (cancelled) {
                return false;
            }
            // Unlike testSevenZip, this checker receives the password argument as well as
            // enteredPassword and has no RAR fallback; testArchive sends every type code other
            // than 85, 82 and 92 here.
            SevenZipTask velocitySevenZip = new SevenZipTask();
            velocitySevenZip.outputPath = sevenZipFile.getAbsolutePath();
            velocitySevenZip.password = password;
            try {
            	// A failed init returns false before any listener is registered.
            	boolean init =velocitySevenZip.init(archiveFile);
            	if (init) {
            		velocitySevenZip.enteredPassword = enteredPassword;
                	// The listener list is cleared before adding because Un7Zip keeps listeners
                	// through static calls shared by every operation.
                	Un7Zip.clearListener();
                	Un7Zip.addListener(new ISevenNotify() {
                		@Override
                		public void onWrite(final int write) {
                			if (cancelled)
                				Un7Zip.cancelTask();
                		}
                    
                		@Override
                		public void onFileStart(final String name) {
                			if (cancelled)
                				Un7Zip.cancelTask();
                		}
                    
                		@Override
                		public void onFileEnd(final String name) {
                			if (cancelled)
                				Un7Zip.cancelTask();
                		}
                    
                		@Override
                		public void onProgress(final int percent) {
                		}
                    
                		@Override
                		public void onListing(final String[] items) {
                		}
                	});
                	// Only result 0 returns true; 20, 255 and every other code end in the false at
                	// the bottom, with 20 and codes other than 255 also resetting enteredPassword.
                	int operationResult = velocitySevenZip.test();
                	if (operationResult == 0) {
                		return true;
                	} else if (20 == operationResult) {
                    // Password protected
                		enteredPassword = "";
                	} else if (255 != operationResult) {
                		enteredPassword = "";
                		LogUtil.d("Zipper", "Failed to List (7zip)");
                	}
            	}
            	else {
                    LogUtil.d("Zipper", "7Zip 파일 압축해제 실패");
                    return false;
            	}
            } catch (Exception e) {
            	LogUtil.e(e);
            } finally {
            	try {
            		// Cleanup runs on every exit, including the early true return, so no listener
            		// survives this test.
            		Un7Zip.clearListener();
                	Un7Zip.cancelTask();
            	} catch (Exception ee) {
            		// pass
            	}
	    	}
        }
        catch (Exception err) {
           LogUtil.e(err);
        }
       return false;
    }
    
    /**
     * Extracts the level.dat File from the Egg Archive
     * 
     * @param entry Egg Archive Entry from which the level.dat should get read
     * @return always 0
     */
    private Long extractLevelFromEgg(final File mapFile, 
            final ArchiveEntry entry, 
            final File[] levelFile) {

    	try {
    		// A cancel raised before the call returns 0 without touching the EGG tool.
    		if (cancelled) {
    			return 0L;
    		} try {
    			// Holds the output path of the first reported name that equals the entry's path,
    			// ignoring case, and resolves inside mapFile.
    			final StringBuilder strBuilder = new StringBuilder();
    			final List<Long> indicesToRead = new ArrayList<Long>();
    			indicesToRead.add(Long.valueOf(entry.index));
    			final long[] indices = new long[indicesToRead.size()];
    			for (int i=0;i<indicesToRead.size();i++) {
    				indices[i] = indicesToRead.get(i);
    			}

    			if (!cancelled) {
    				// Egg extract
    				final int[] operationResult = new int[1];
    				// Here the listener is registered before the task is created and inited, the
    				// reverse of the 7-Zip and RAR paths, and UnEgg's listener list is not cleared
    				// when the method ends.
    				UnEgg.clearListener();
    				UnEgg.addListener(new EggListener() {

    					@Override
    					public void onWrite(final int write) {
    						if (cancelled)
    							UnEgg.cancelTask();
    					}

    					@Override
    					public void onFileStart(final String name) {
    						// Unlike the 7-Zip and RAR callbacks, a name counts only if it equals
    						// entry.path ignoring case, so other names the tool reports never fill
    						// the builder.
    						if (entry.path.equalsIgnoreCase(name)) {
    							if (StringUtils.isNotNull(name) && isWithin(mapFile, name)) {
    								String path = mapFile.getAbsolutePath();
    								if (!name.startsWith("/")) { path += "/"; }
    								path = path +  name;
    								if (strBuilder.length() == 0) { strBuilder.append(path); }
    							}
    						}

    						// The cancel check comes after the name is recorded, so the starting
    						// file's path is still captured before the task is cancelled.
    						if (cancelled)
    							UnEgg.cancelTask();
    					}

    					@Override
    					public void onFileEnd(final String name) {
    						if (cancelled)
    							UnEgg.cancelTask();
    					}
    				});
    				EggTask task = new EggTask();
    				final boolean inited = task.init(archiveFile);
    				// If init fails nothing is extracted, levelFile stays unset and the method
    				// still returns 0.
    				if (inited) {
    					task.outputPath = mapFile.getAbsolutePath();
    					// The task gets enteredPassword, not the password argument passed to the
    					// public method.
    					task.password = enteredPassword;
    					boolean result = task.extract(operationResult, indices);
    					// A true result sets levelFile[0] from the builder, which is empty if no
    					// matching name was reported; a false result resets enteredPassword.
    					if (result) {
    						levelFile[0] = new File(strBuilder.toString());
    					} else {
    						enteredPassword = "";
    					}
    				}
    				indicesToRead.clear();
    			}
    			indicesToRead.clear();
    		}
    		catch (Exception err) {
    			LogUtil.e(err);
    		}
    	} catch (Exception e) {
    		LogUtil.e(e);
    	}
    	// Every path returns 0, so unlike the 7-Zip and RAR extractions this method never reports
    	// a password-protected archive to its caller.
    	return 0L;
    }
    
    /**
     * Checks whether the egg archive can be unpacked or not
     * 
     * @param eggFile target directory handed to the Egg tool
     * @return true, if the archive tests without error, otherwise false
     */
    private boolean testEgg(final File eggFile) {

    	try {
    		if (cancelled) {
    			return false;
    		}
    		// One-element int array handed to task.test; only the boolean that test returns
    		// decides the outcome.
    		final int[] operationResult = new int[1];
    		UnEgg.clearListener();
    		UnEgg.addListener(new EggListener() {

    			@Override
    			public void onWrite(final int write) {
    				if (cancelled)
    					UnEgg.cancelTask();
    			}

    			@Override
    			public void onFileStart(final String name) {
    				if (cancelled)
    					UnEgg.cancelTask();
    			}

    			@Override
    			public void onFileEnd(final String name) {
    				if (cancelled)
    					UnEgg.cancelTask();
    			}
    		});
    		// A fresh EggTask is created per test; a failed init and a false test result both end
    		// in the false at the bottom.
    		EggTask task = new EggTask();
    		final boolean inited = task.init(archiveFile);
    		if (inited) {
    			task.outputPath = eggFile.getAbsolutePath();
    			task.password = enteredPassword;
    			boolean result = task.test(operationResult);
    			if (result) {
    				return true;
    			} else {
    				// A failed test resets enteredPassword, the same rule the other test methods
    				// follow.
    				enteredPassword = "";
    			}
    		}
    	}
    	catch (Exception err) {
    		LogUtil.e(err);
    	}
    	return false;
    }
    
    /**
     * Extracts the level.dat File from the Rar Archive
     * 
     * @param entry Rar Entry from which the level.dat should get read
     * @return 20, if Password protected, otherwise 0
     */
    private Long extractLevelFromRar(final File mapFile, 
            final ArchiveEntry entry, final File[] levelFile) {

        try {
            if (cancelled) {
            	return 0L;
            }
            // Same role as in the 7-Zip extraction: it keeps the first reported output path that
            // resolves inside mapFile.
            final StringBuilder strBuilder = new StringBuilder();

            final List<Long> indicesToRead = new ArrayList<Long>();
            indicesToRead.add(Long.valueOf(entry.index));
            final long[] indices = new long[indicesToRead.size()];
            for (int i=0;i<indicesToRead.size();i++) {
                indices[i] = indicesToRead.get(i);
            }

            // This runs directly from extractLevelFile once useFallback is set, and from
            // extractLevelFrom7Zip as the retry after a quick 7-Zip failure.
            final RarTask task = new RarTask();
            task.outputPath = mapFile.getAbsolutePath();
            int operationResult;
            try {
                boolean result = task.init(archiveFile);
                if (!result) {
                    LogUtil.d("Zipper", "Rar 파일 압축해제 실패");
                    return 0L;
                }
                // The RAR task gets enteredPassword; the password argument of the public methods
                // is never passed to it.
                task.password = enteredPassword;
                // UnRar also manages listeners through static calls, so the list is cleared before
                // this call's listener is added.
                UnRar.clearListener();
                UnRar.addListener(new ISevenNotify() {
                    @Override
                    public void onWrite(final int write) {
                        if (cancelled)
                            UnRar.cancelTask();
                    }

                    @Override
                    public void onFileStart(final String name) {
                        if (cancelled)
                            UnRar.cancelTask();
                        // The same isWithin check as in the 7-Zip path keeps names that resolve
                        // outside mapFile from becoming the result path.
                        if (StringUtils.isNotNull(name) && isWithin(mapFile, name)) {
                        	String path = mapFile.getAbsolutePath();
                        	if (!name.startsWith("/")) { path += "/"; }
                        	path = path +  name;
                        	if (strBuilder.length() == 0) { strBuilder.append(path); }
                        }
                    }

                    @Override
                    public void onFileEnd(final String name) {
                        if (cancelled)
                            UnRar.cancelTask();
                    }

                    @Override
                    public void onProgress(final int percent) {
                    }

                    @Override
                    public void onListing(final String[] items) {
                    }
                });
                // RAR results 20 and 21 are both treated as password protection and reported as
                // 20, so callers see one code for either.
                operationResult = task.extract(indices);
                if (operationResult == 0) {
                    levelFile[0] = new File(strBuilder.toString());
                } else if (20 == operationResult ||
                    21 == operationResult) {
                    // Password protected
                    LogUtil.d("Zipper", "Enter Password:");
                    task.setEncrypted(true);
                    entry.encrypted = true;
                    enteredPassword = "";
                    return 20L;
                } else if (255 != operationResult) {
                    // Other failures reset enteredPassword; 255 is left without action, as in the
                    // 7-Zip path.
                    enteredPassword = "";
                }
            } catch (Exception e) {
                LogUtil.e(e);
            } finally {
                try {
                	// Cleanup runs on every exit, including the early return of 20, so the
                	// listener holding this call's builder is removed.
                	UnRar.clearListener();
                    UnRar.cancelTask();
                } catch (Exception ee) {
                    // pass
                }
	    	    indicesToRead.clear();
            }
        }
        catch (Exception err) {
            LogUtil.e(err);
        }
        return 0L;
    }
    
    /**
     * Checks whether the rar archive can be unpacked or not
     * 
     * @return true, if the archive tests without error, otherwise false
     */
    private boolean testRar(File rarFile) {
        
        try {
            if (cancelled) {
            	return false;
            }
            // outputPath is the directory the caller passes, via testArchive or as the fallback
            // from testSevenZip.
            RarTask task = new RarTask();
            task.outputPath = rarFile.getAbsolutePath();
            int operationResult;
            try {
                boolean result = task.init(archiveFile);
                if (!result) {
                    LogUtil.d("Zipper", "Rar 파일 압축해제 실패");
                    return false;
                }
                task.password = enteredPassword;
                UnRar.clearListener();
                UnRar.addListener(new ISevenNotify() {
                    @Override
                    public void onWrite(final int write) {
                        if (cancelled)
                            UnRar.cancelTask();
                    }
                    
                    @Override
                    public void onFileStart(final String name) {
                        if (cancelled)
                            UnRar.cancelTask();
                    }
                    
                    @Override
                    public void onFileEnd(final String name) {
                        if (cancelled)
                            UnRar.cancelTask();
                    }
                    
                    @Override
                    public void onProgress(final int percent) {
                    }
                    
                    @Override
                    public void onListing(final String[] items) {
                    }
                });
                // Only 0 returns true; 20, 21 and every other code except 255 reset
                // enteredPassword, and all of them fall through to false.
                operationResult = task.test();
                if (operationResult == 0) {
                	return true;
                } else if (20 == operationResult ||
                	21 == operationResult) {
                    // Password protected
                    enteredPassword = "";
                } else if (255 != operationResult) {
                    enteredPassword = "";
                }
            } catch (Exception e) {
            	LogUtil.e(e);
            } finally {
            	try {
            		UnRar.clearListener();
                	UnRar.cancelTask();
            	} catch (Exception ee) {
            		// pass
            	}
            }
        }
        catch (Exception err) {
           LogUtil.e(err);
        }
       return false;
    }
    
    /**
     * Checks whether the archive can be unpacked with 7Zip, falling back to the RAR tool
     * 
     * @param sevenZipFile target directory handed to the 7Zip tool
     * @return true if UnPackable, otherwise false
     */
    private boolean testSevenZip(final File sevenZipFile) {
        
        try {
            if (cancelled) {
                return false;
            }
            // testArchive uses this for type codes 82 and 92 while useFallback is still false.
            SevenZipTask velocitySevenZip = new SevenZipTask();
            velocitySevenZip.outputPath = sevenZipFile.getAbsolutePath();
            try {
                boolean init =velocitySevenZip.init(archiveFile);
                if (init) {
                velocitySevenZip.enteredPassword = enteredPassword;
                Un7Zip.clearListener();
                Un7Zip.addListener(new ISevenNotify() {
                    @Override
                    public void onWrite(final int write) {
                        if (cancelled)
                            Un7Zip.cancelTask();
                    }
                    
                    @Override
                    public void onFileStart(final String name) {
                        if (cancelled)
                            Un7Zip.cancelTask();
                    }
                    
                    @Override
                    public void onFileEnd(final String name) {
                        if (cancelled)
                            Un7Zip.cancelTask();
                    }
                    
                    @Override
                    public void onProgress(final int percent) {
                    }
                    
                    @Override
                    public void onListing(final String[] items) {
                    }
                });
                // Timing the test lets a fast failure be told apart from a slow one.
                long start = System.currentTimeMillis();
                int operationResult = velocitySevenZip.test();
                if (operationResult == 0) {
                    return true;
                }
                else if (20 == operationResult) {
                    // Password protected
                    enteredPassword = "";
                }
                else if (255 != operationResult) {
                    enteredPassword = "";
                    LogUtil.d("Zipper", "Failed to List (7zip)");
                    long end = System.currentTimeMillis();
                    // A code other than 0, 20 and 255 within 2000 ms sets useFallback and returns
                    // the RAR test result; e.g. a failure after 300 ms retries with RAR, one after
                    // 3000 ms returns false. No type code check is made here, since testArchive
                    // calls this only for 82 and 92.
                    if ((end - start) < 2000) {
                        useFallback = true;
                        return testRar(sevenZipFile);
                    }
                }
            } 
            else {
                LogUtil.d("Zipper", "7Zip 파일 압축해제 실패");
                return false;
            }
            } catch(Exception e) {
                LogUtil.e(e);
            } finally {
                try {
                    // This cleanup also runs after the RAR retry returns, because that retry
                    // happens inside the try.
                    Un7Zip.clearListener();
                    Un7Zip.cancelTask();
                } catch (Exception ee) {
                    // pass
                }

            }
        }
        catch (Exception err) {
           LogUtil.e(err);
        }
       return false;
    }
    
    //---------------------------------------------------------------------------
    /**
     * Lists All EggArchive Entries and fills the entry list
     */
    private void listEggEntries() {
        // The list is cleared first so entries from an earlier listing never mix with this one; a
        // null listing returns with it empty.
        fileEntries.clear();

        // Parent directories collected for the current entry
        ArrayList dirStrings = new ArrayList();
        // Sorted set of all paths added so far
        Set allItemsSet = new TreeSet();

        // The EGG tool returns one string per archive entry, with the columns path, compressed
        // size, size and encrypted flag separated by '|'.
        String[] archiveContentRequest = UnEgg.
        getFileInfoListTask(archiveFile.getAbsolutePath());
        if (archiveContentRequest == null) {
            return;
        }
        // The array position becomes the entry index used for extraction, so an empty string is
        // skipped but still uses up its index.
        for (int i = 0; i < archiveContentRequest.length; i++) {
            if (cancelled) {
                return;
            }
            String entryString = archiveContentRequest[i];
            if (entryString == null || entryString.length() == 0) {
                continue;
            }
            ArchiveEntry entry = new ArchiveEntry();
            entry.index = i;
            // Tokens are matched to columns by position; tokens after the fourth are ignored, and
            // missing ones leave those fields as new ArchiveEntry() set them.
            StringSplitter parser = new StringSplitter(entryString, "|");
            int counter = 0;
            while (parser.hasMoreTokens()) {
                String attributeEntry = parser.nextToken();
                switch (counter) {
                case 0:
                    entry.setPath(attributeEntry);
                    break;
                case 1:
                	entry.compressedSize = parseLongOrZero(attributeEntry);
                    break;
                case 2:
                    entry.size = parseLongOrZero(attributeEntry);
                    entry.sizeText = Formatter.formatFileSize(context, entry.size);
                    break;
                case 3:
                    // Only the value 1 marks the entry encrypted; 0, other numbers and unparsable
                    // text all mean not encrypted.
                    if (parseIntOrZero(attributeEntry) == 1) {
                        entry.encrypted = true;
                    } else {
                        entry.encrypted = false;
                    }
                    break;
                }
                counter++;
            }
            // Collect the parent directories of this entry that were not added yet
            String newObjectPossibleName;
            dirStrings.clear();
            // The loop walks up the path with parentPath and stops at the first ancestor already
            // seen; e.g. for a/b/c.dat with nothing seen it collects a/b/ and then a/, ending when
            // parentPath returns an empty string.
            for (newObjectPossibleName = parentPath(entry.
    		            path); newObjectPossibleName != null &&
                        newObjectPossibleName.length() > 0;
                        newObjectPossibleName = parentPath(newObjectPossibleName)) {
                
                newObjectPossibleName += "/";
                // Stopping at a known directory is enough, because that directory's own ancestors
                // were added when it was first seen.
                if (allItemsSet.contains(newObjectPossibleName)) {
                    break;
                } else {
                    dirStrings.add(newObjectPossibleName);
                }
            }
            if (dirStrings.size() > 0) {
                // We have new directories. LETS add them
                for (int ii = dirStrings.size() - 1; ii >= 0; ii--) {
                    ArchiveEntry dirEntry = new ArchiveEntry(true,
                            (String) dirStrings.get(ii),
                            "");
                    fileEntries.add(dirEntry);
                    allItemsSet.add((String) dirStrings.get(ii));
                }
            }
            // ITS A FILE IN THE CURRENT DIRECTORY PLEEEEASE ADD
            fileEntries.add(entry);
            // EGG entries are always added, even when the same path was seen before; only the RAR
            // and 7-Zip listings skip duplicate paths.
            allItemsSet.add(entry.path);
	
        }
        allItemsSet.clear();
        dirStrings.clear();
	    
    }
    
    /**
     * Lists All RarArchive Entries and fills the entry list
     */
    private void listRarEntries() {
        fileEntries.clear();
        // rawListing is reset so that a listing left from an earlier call is never processed if
        // this call delivers none.
        rawListing = null;
        // Parent directories collected for the current entry
	    ArrayList dirStrings = new ArrayList();

	    // All paths added so far
	    HashSet allItemsSet = new HashSet();

        // Here outputPath is the archive file's own path, whereas list7ZipEntries uses the
        // archive's parent directory.
        RarTask task = new RarTask();
        task.outputPath = archiveFile.getAbsolutePath();
        task.password = enteredPassword;

        try {
        	try {
        		// A failed init returns with an empty entry list.
        		boolean result = task.init(archiveFile);
        		if (!result) {
        			LogUtil.d("Zipper", "Rar 파일 목록 조회 실패");
        			return;
        		}
        		UnRar.clearListener();
        		UnRar.addListener(new ISevenNotify() {
        			@Override
        			public void onWrite(final int write) {
        				// bytes were written
        			}

        			@Override
        			public void onFileStart(final String name) {
        				// next file started for unpacking
        			}

        			@Override
        			public void onFileEnd(final String name) {
        				// next file finished unpacking
        			}

        			@Override
        			public void onProgress(final int percent) {
        				// unpacking progress
        			}

        			@Override
        			public void onListing(final String[] items) {
        				// Whole archive listing
        				rawListing = items;
        				// The whole listing arrives through onListing and is stored in rawListing;
        				// this is the only callback that reacts to a cancel while listing.
        				if (cancelled) {
        					UnRar.cancelTask();
        				}
        			}

        		});
        		// A nonzero list result returns with an empty entry list, even if onListing
        		// already delivered items.
        		errorCode = task.list();
        		if (errorCode != 0) {
        			LogUtil.d("Zipper", "Failed to List (Rar)");
        			return;
        		}
        	} catch (Exception e) {
        		LogUtil.e(e);
        	} finally {
        		try {
        			UnRar.clearListener();
        			UnRar.cancelTask();
        		} catch (Exception ee) {
        			// pass
        		}
    		}
        }
        catch (Exception err) {
        	LogUtil.e(err);
        }
        // After an exception has been logged above, processing still continues with whatever
        // rawListing holds; null means no listing arrived.
        if (rawListing == null) {
        	return;
        }
        // With more than 5000 entries, offer a flat listing of all entries in the rar archive.
        if (rawListing.length > 5000) {
	        // Over 5000 entries the listing is taken flat, in archive order, with no sorting, no
	        // synthesized parent directories and no duplicate check.
	        for (int i = 0; i < rawListing.length; i++) {
	            if (cancelled) {
	                return;
	            }
	            final String entryString = rawListing[i]; 
	            if (entryString == null || entryString.length() == 0) {
	                continue;
	            }
	            final ArchiveEntry entry = new ArchiveEntry();
	            // Columns by position are path, compressed size, size, directory flag, attributes,
	            // encrypted flag and archive index; a directory flag of 1 also appends '/', so a/b
	            // becomes a/b/.
	            final StringSplitter parser = new StringSplitter(entryString, "|");
	            int counter = 0;
	            boolean proceed = false;
	    		while (parser.hasMoreTokens()) {
	    		    final String attributeEntry = parser.nextToken();
	    		    switch (counter) {
	    		    case 0:
	        			entry.setPath(attributeEntry);
	        			break;
	        		case 1:
	        			entry.compressedSize =parseLongOrZero(attributeEntry);
	        			break;
	        		case 2:
	        			entry.size = parseLongOrZero(attributeEntry);
	                    entry.sizeText = Formatter.formatFileSize(context, entry.size);
	        			break;
	        		case 3:
	        		    if (parseIntOrZero(attributeEntry) == 1) { 
	        			    entry.directory = true;
	        			    if (!entry.path.endsWith("/")) {
	        			    	entry.path = entry.path + "/";
	        			    }
	        		    } else {
	        		    	entry.directory = false;
	        		    }
	        			break;
	        		case 4:
	        			entry.attributes = attributeEntry;
	        			break;
	        		case 5:
	        		    // Any nonzero value marks encryption here, unlike the EGG listing, which
	        		    // needs exactly 1.
	        		    if (parseIntOrZero(attributeEntry) != 0) {
	        			    entry.encrypted = true;
	        		    }
	        			break;
	        		case 6:
	        		    entry.index = parseIntOrZero(attributeEntry);
	        		    // Only lines that reach the seventh column, the index, are kept; shorter
	        		    // lines are skipped as incomplete.
	        		    proceed = true;
	        		    break;
	    		    }
	    		    counter++;
	    		}
	    		if (!proceed) {
	    		    // Incomplete listing
	    		    continue;
	    		}
	    		fileEntries.add(entry);
	        }
	        return;
        }
        // Below the limit the raw lines go into a TreeSet, which sorts them by their text, path
        // first, and drops lines that are exact duplicates.
        final TreeSet sortedSet = new TreeSet();
        for (int i = 0; i < rawListing.length; i++) {
            sortedSet.add(rawListing[i]);
        }
        // The raw array is released once copied, since only the sorted set is read from here on.
        rawListing = null;
        final Iterator rawEntryIterator = sortedSet.iterator();
        while (rawEntryIterator.hasNext()) {
            if (cancelled) {
            	return;
            }
            final String entryString = (String) rawEntryIterator.next(); 
            if (entryString == null || entryString.length() == 0) {
                continue;
            }
            final ArchiveEntry entry = new ArchiveEntry();
            final StringSplitter parser = new StringSplitter(entryString, "|");
            int counter = 0;
    		// Same columns as the flat branch, but a line that lacks the index column is still
    		// kept, with the index left as new ArchiveEntry() set it.
    		while (parser.hasMoreTokens()) {
    		    final String attributeEntry = parser.nextToken();
    		    switch (counter) {
    		    case 0:
        			entry.setPath(attributeEntry);
        			break;
        		case 1:
        			entry.compressedSize =parseLongOrZero(attributeEntry);
        			break;
        		case 2:
        			entry.size = parseLongOrZero(attributeEntry);
                    entry.sizeText = Formatter.formatFileSize(context, entry.size);
        			break;
        		case 3:
        		    if (parseIntOrZero(attributeEntry) == 1) { 
        			    entry.directory = true;
        			    if (!entry.path.endsWith("/")) {
        			    	entry.path = entry.path + "/";
        			    }
        		    } else {
        		    	entry.directory = false;
        		    }
        			break;
        		case 4:
        			entry.attributes = attributeEntry;
        			break;
        		case 5:
        		    if (parseIntOrZero(attributeEntry) != 0) {
        			    entry.encrypted = true;
        		    }
        			break;
        		case 6:
        		    entry.index = parseIntOrZero(attributeEntry);
        		    break;
    		    }
    		    counter++;
    		}
		    // Collect the parent directories of this entry that were not added yet
		    String newObjectPossibleName;
		    dirStrings.clear();
		    // Missing parent directories are synthesized by the same upward walk as in the EGG
		    // listing, stopping at the first ancestor already seen.
		    for (newObjectPossibleName = parentPath(entry.
		            path); newObjectPossibleName != null &&
                        newObjectPossibleName.length() > 0;
                        newObjectPossibleName = parentPath(newObjectPossibleName)) {
		        
			    newObjectPossibleName += "/";
			    if (allItemsSet.contains(newObjectPossibleName)) {
			        break;
			    } else {
			        dirStrings.add(newObjectPossibleName);
			    }
		    }
		    if (dirStrings.size() > 0) {
		        // We have new directories. LETS add them
		        for (int i = dirStrings.size() - 1; i >= 0; i--) {
		            ArchiveEntry dirEntry = new ArchiveEntry(true,
		                    (String) dirStrings.get(i),
                            "");
		            fileEntries.add(dirEntry);
		            allItemsSet.add((String) dirStrings.get(i));
		        }
		    }
		    // add returns false for a path already present, which drops an explicit directory line
		    // once that directory was synthesized from a child; '/' sorts before '|', so a/b|...
		    // comes before a|..., a/ is created from a/b first, and the later a line, turned into
		    // a/ by its flag, is skipped.
		    if (allItemsSet.add(entry.path)) {
		        // ITS A FILE IN THE CURRENT DIRECTORY PLEEEEASE ADD
		    	fileEntries.add(entry);
		    }
        }
	    sortedSet.clear();
	    dirStrings.clear();
        allItemsSet.clear();
    }
    
    /**
     * Lists All SevenZipArchive Entries and fills the entry list.
     * Falls back to the RAR listing when 7Zip fails quickly on a RAR type archive.
     */
    private void list7ZipEntries() {
        fileEntries.clear();
        // rawListing is reset for the same reason as in the RAR listing: only items delivered by
        // this call may be processed.
        rawListing = null;
        // Parent directories collected for the current entry
	    ArrayList dirStrings = new ArrayList();

	    // All paths added so far
	    HashSet allItemsSet = new HashSet();

        SevenZipTask task = new SevenZipTask();
        // Listing uses the archive's parent directory as outputPath.
        task.outputPath = archiveFile.getParentFile().getAbsolutePath();

        try {
        	try {
        		boolean init = task.init(archiveFile);
        		if (!init) {
        			LogUtil.d("Zipper", "7Zip 파일 목록 조회 실패");
        			return;
        		}
        		Un7Zip.clearListener();
        		Un7Zip.addListener(new ISevenNotify() {
        			@Override
        			public void onWrite(final int write) {
        				// bytes were written
        			}

        			@Override
        			public void onFileStart(final String name) {
        				// next file started for unpacking
        			}

        			@Override
        			public void onFileEnd(final String name) {
        				// next file finished unpacking
        			}

        			@Override
        			public void onProgress(final int percent) {
        				// unpacking progress
        			}

        			@Override
        			public void onListing(final String[] items) {
        				// Whole archive listing
        				rawListing = items;
        				if (cancelled) {
        					Un7Zip.cancelTask();
        				}
        			}

        		});
        		// The start time decides whether a failure is quick enough to retry with the RAR
        		// listing.
        		long start = System.currentTimeMillis();
        		errorCode = 0;
        		// Type 86 lists with TYPE_86_METHOD and enteredPassword, 82, 92 and 128 with
        		// RAR_METHOD and enteredPassword, and any other type with a plain list call given
        		// the password argument.
        		if (archiveType == 86) {
        			errorCode = task.listWithMethod(
        	                ArchiveMethodIds.TYPE_86_METHOD, enteredPassword);
        		} else {
        			if (archiveType != 82 &&
        	                archiveType != 92 &&
        	                archiveType != 128) {
        				errorCode = task.list(password);
        			} else {
        				errorCode = task.listWithMethod(
        	                    ArchiveMethodIds.RAR_METHOD, enteredPassword);
        			}
        		}
        		if (errorCode != 0) {
        			LogUtil.d("Zipper", "Failed to List (7zip)");
        			// A failure returns with an empty list unless the type is 82, 92 or 128 and
        			// the failure took under 2000 ms; only then is useFallback set and the RAR
        			// listing run instead.
        			if ((archiveType != 82 && 
        			        archiveType != 92 &&
        			        archiveType != 128) ||
            	            (System.currentTimeMillis() - start) >= 2000) {
        				return;
        			}
        			useFallback = true;
        			// listRarEntries clears and refills fileEntries and rawListing itself; the
        			// return keeps the 7-Zip parsing below from running, and the finally block
        			// still clears Un7Zip afterwards.
        			listRarEntries();
        			return;
        		}
        	} catch (Exception e) {
        		LogUtil.e(e);
        	} finally {
        		try {
        			Un7Zip.clearListener();
        			Un7Zip.cancelTask();
        		} catch (Exception ee) {
        			// pass
        		}
    		}
        }
        catch (Exception err) {
        	LogUtil.e(err);
        }
        if (rawListing == null) {
        	return;
        }
        // With more than 5000 entries, offer a flat listing of all entries in the archive.
        if (rawListing.length > 5000) {
	        // Above 5000 entries the listing is taken flat, as in the RAR listing: archive order,
	        // no synthesized directories and no duplicate check.
	        for (int i = 0; i < rawListing.length; i++) {
	        	if (cancelled) {
	        		return;
	        	}
	            String entryString = rawListing[i]; 
	            if (entryString == null || entryString.length() == 0) {
	                continue;
	            }
	            // A leading '/' is stripped, so /world/level.dat|... becomes world/level.dat|...
	            // and paths are relative like those of the other tools; a line that is only '/' is
	            // left unchanged.
	            if (entryString.charAt(0) == '/' && entryString.length() > 1) {
	            	entryString = entryString.substring(1, entryString.length());
	            }
	            final ArchiveEntry entry = new ArchiveEntry();
	            // 7-Zip lines have six columns, path, compressed size, size, directory flag,
	            // attributes and index, with no encrypted column, so the parser here does not mark
	            // entries encrypted.
	            final StringSplitter parser = new StringSplitter(entryString, "|");
	            int counter = 0;
	            // Only entries that reach the index column are added
                boolean proceed = false;
	    		while (parser.hasMoreTokens()) {
	    		    final String attributeEntry = parser.nextToken();
	    		    switch (counter) {
	    		    case 0:
	        			entry.setPath(attributeEntry);
	        			break;
	        		case 1:
	        			entry.compressedSize = parseLongOrZero(attributeEntry);
	        			break;
	        		case 2:
	        			entry.size = parseLongOrZero(attributeEntry);
	                    entry.sizeText = Formatter.formatFileSize(context, entry.size);
	        			break;
	        		case 3:
	        		    if (parseIntOrZero(attributeEntry) == 1) { 
	        			    entry.directory = true;
	        			    if (!entry.path.endsWith("/")) {
	        			    	entry.path = entry.path + "/";
	        			    }
	        		    } else {
	        		    	entry.directory = false;
	        		    }
	        			break;
	        		case 4:
	        			entry.attributes = attributeEntry;
	        			break;
	        		case 5:
	        		    entry.index = parseIntOrZero(attributeEntry);
	        		    // Reaching the sixth column, the index, is what marks a line complete;
	        		    // shorter lines are skipped below.
	        		    proceed = true;
	        		    break;
	    		    }
	    		    counter++;
	    		}
	    		if (!proceed) {
	    			// Incomplete listing
	    			continue;
	    		}
	    		fileEntries.add(entry);
	        }
	        return;
        }
        // Sorting runs on the raw lines before the leading '/' is stripped, so lines starting with
        // '/' sort ahead of those starting with a letter or digit.
        final TreeSet sortedSet = new TreeSet();
        for (int i = 0; i < rawListing.length; i++) {
            sortedSet.add(rawListing[i]);
        }
        rawListing = null;
        final Iterator rawEntryIterator = sortedSet.iterator();
        while (rawEntryIterator.hasNext()) {
        	if (cancelled) {
        		return;
        	}
            String entryString = (String) rawEntryIterator.next(); 
            if (entryString == null || entryString.length() == 0) {
                continue;
            }
            // The strip happens after sorting, so the order set by the TreeSet still reflects the
            // raw text.
            if (entryString.charAt(0) == '/' && entryString.length() > 1) {
            	entryString = entryString.substring(1, entryString.length());
            }
            final ArchiveEntry entry = new ArchiveEntry();
            final StringSplitter parser = new StringSplitter(entryString, "|");
            int counter = 0;
    		while (parser.hasMoreTokens()) {
    		    final String attributeEntry = parser.nextToken();
    		    switch (counter) {
    		    case 0:
        			entry.setPath(attributeEntry);
        			break;
        		case 1:
        			entry.compressedSize = parseLongOrZero(attributeEntry);
        			break;
        		case 2:
        			entry.size = parseLongOrZero(attributeEntry);
                    entry.sizeText = Formatter.formatFileSize(context, entry.size);
        			break;
        		case 3:
        		    if (parseIntOrZero(attributeEntry) == 1) { 
        			    entry.directory = true;
        			    if (!entry.path.endsWith("/")) {
        			    	entry.path = entry.path + "/";
        			    }
        		    } else {
        		    	entry.directory = false;
        		    }
        			break;
        		case 4:
        			entry.attributes = attributeEntry;
        			break;
        		case 5:
        		    entry.index = parseIntOrZero(attributeEntry);
        		    break;
    		    }
    		    counter++;
    		}
		    // Collect the parent directories of this entry that were not added yet
		    String newObjectPossibleName;
		    dirStrings.clear();
		    // Missing parent directories are synthesized by the same upward walk as in the other
		    // listings, outermost first.
		    for (newObjectPossibleName = parentPath(entry.
		            path); newObjectPossibleName != null &&
                        newObjectPossibleName.length() > 0;
                        newObjectPossibleName = parentPath(newObjectPossibleName)) {
		        
			    newObjectPossibleName += "/";
			    if (allItemsSet.contains(newObjectPossibleName)) {
			        break;
			    } else {
			        dirStrings.add(newObjectPossibleName);
			    }
		    }
		    if (dirStrings.size() > 0) {
		        // We have new directories. LETS add them
		        for (int i = dirStrings.size() - 1; i >= 0; i--) {
		            ArchiveEntry dirEntry = new ArchiveEntry(true,
		                    (String) dirStrings.get(i),
                            "");
		            fileEntries.add(dirEntry);
		            allItemsSet.add((String) dirStrings.get(i));
		        }
		    }
		    // add returns false for a path already present, so a directory already synthesized
		    // from a child is not listed twice.
		    if (allItemsSet.add(entry.path)) {
		        // ITS A FILE IN THE CURRENT DIRECTORY PLEEEEASE ADD
		    	fileEntries.add(entry);
		    }
        }
	    sortedSet.clear();
	    dirStrings.clear();
        allItemsSet.clear();
    }

    /**
     * Returns The Name of the Parent file in a path e.g. the parent of /hallo/affe/du/ahnung is /hallo/affe/du
     * 
     * @param originalFileName Name of the original file/folder
     * @return The Name of the Parent file e.g. /hallo/affe/du is parent of /hallo/affe/du/ahnung
     */
    private String parentPath(String originalFileName) {
            // File.separator is '/' on Android, which matches the '/' that the listing code
            // appends to directory paths.
            final String fileSeparator = File.separator;

            // If the originalFileName is a directory, then cut the last separator.
            if (originalFileName.endsWith(fileSeparator)) {//directory
                    // The trailing separator is removed so that a directory's parent can be found:
                    // a/b/ is handled as a/b.
                    originalFileName = originalFileName.substring(0, originalFileName.length()-1);
            }

            //search the last separator
            int lastSep = originalFileName.lastIndexOf(fileSeparator);

            // lastSep is  -1 if the separator is not found.
            // lastSep is originalFileName.length()-1 if the last character is the separator.
            // originalFileName.substring(0, lastSep) is the parent file name.
            if (lastSep == -1 || lastSep == originalFileName.length()-1) {
                    // With no separator left, the name is top level, and the empty string ends the
                    // ancestor loops in the listing methods; e.g. a gives an empty string, and so
                    // does /a, where lastSep is 0.
                    return "";
            }
            // e.g. /hallo/affe/du/ahnung gives /hallo/affe/du, and a/b/ gives a.
            return originalFileName.substring(0, lastSep);
    }
    
    /**
     * Returns whether the given entry name resolves to a location inside baseDir.
     */
    private boolean isWithin(File baseDir, String name) {
        try {
            // Canonical paths resolve . and .. segments and existing symbolic links, so a name
            // such as ../x that leaves baseDir is caught.
            String base = baseDir.getCanonicalPath();
            String target = new File(baseDir, name).getCanonicalPath();
            // The separator is appended before the prefix test, so a sibling such as /sdcard/map2
            // does not count as inside /sdcard/map.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            // baseDir itself counts as inside, e.g. for a name of '.'.
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            LogUtil.e(e);
            // A path that cannot be resolved is treated as outside baseDir.
            return false;
        }
    }
    
    private long parseLongOrZero(String longNumber) {
        // Non-numeric, empty, null or out-of-range text is logged and becomes 0, so one bad column
        // never aborts a listing; e.g. 12a gives 0.
        try {
            long result = Long.parseLong(longNumber);
            return result;
        } catch (Exception e) {
            LogUtil.e(e);
            return 0;
        }
    }
    
    private int parseIntOrZero(String longNumber) {
        // The same rule holds for int columns; a value beyond the int range, such as 3000000000,
        // also gives 0.
        try {
            int result = Integer.parseInt(longNumber);
            return result;
        } catch (Exception e) {
            LogUtil.e(e);
            return 0;
        }
    }
    
    /**
     * 지정된 Archive 에 접근 가능한지 여부를 리턴한다<br>
     * @param archiveFile
     * @param archiveType archive type code (85 = EGG, 82 / 92 = RAR path)
     * @param password
     * @return true, false otherwise.
     */
    public boolean testArchive(File archiveFile, int archiveType, String password, File mapFile) {
        // The fields are set first because every private test reads archiveFile, archiveType and
        // password from them rather than from parameters.
        this.archiveFile = archiveFile;
        this.archiveType = archiveType;
        this.password = password;
        
        // 85 uses the EGG test; 82 and 92 use 7-Zip with a RAR fallback, or RAR directly once
        // useFallback is set; every other code, 86 and 128 included, goes to checkSevenZip.
        if (this.archiveType == 85) {
            return testEgg(mapFile);
        } else if (this.archiveType == 82 || this.archiveType == 92) {
            if (useFallback) {
                return testRar(mapFile);
            } else {
                return testSevenZip(mapFile);
            }
        } else {
            return checkSevenZip(mapFile);
        }
    }
    
    /**
     * Finds the level.dat file and extracts it into levelFile[0] <br>
     * @param archiveFile
     * @param archiveType 압축파일 타입 (85 = EGG)
     * @param password
     * @return always false
     */
    public boolean extractLevelFile(File archiveFile, 
            int archiveType, 
            String password, 
            File mapFile, 
            File[] levelFile) {
        
        // The fields must be set before listing, since the listing and extraction helpers read
        // them.
        this.archiveFile = archiveFile;
        this.archiveType = archiveType;
        this.password = password;
        
        // Type 85 lists with the EGG tool; every other type goes through list7ZipEntries, which
        // may itself switch to the RAR listing and set useFallback.
        if (this.archiveType == 85) {
            listEggEntries();
        } else {
            list7ZipEntries();
        }
        // level.dat 파일 찾기
        extForLoop:for (ArchiveEntry entry : (ArrayList<ArchiveEntry>)fileEntries) {
            LogUtil.d("ReadFileInArchiveFile", entry.getName());
            // The match is a suffix test on the entry name, so a name such as mylevel.dat also
            // matches.
            if (!entry.getName().endsWith(levelFileName)) {
                continue extForLoop;
            }
            // An entry whose path would resolve outside mapFile is skipped before anything is
            // extracted.
            if (entry.path == null || !isWithin(mapFile, entry.path)) {
                continue extForLoop;
            }
            // The extractor follows the listing that was used: EGG for 85, RAR once useFallback is
            // set, including when it was set during this very listing, and otherwise 7-Zip.
            if (archiveType == 85) {
                extractLevelFromEgg(mapFile, entry, levelFile);
            } else if (useFallback) {
                extractLevelFromRar(mapFile, entry, levelFile);
            } else {
                extractLevelFrom7Zip(mapFile, entry, levelFile);
            }
            // Only the first matching entry is tried, and the extractor's return value is ignored,
            // so callers learn of success only through levelFile[0].
            break extForLoop;
        }
        return false;
    }
    
    public void cancel() {
    	// The flag is never cleared in this class, so after cancel every later test, listing or
    	// extraction on this instance returns early; a running native task stops at its next
    	// listener callback.
    	cancelled = true;
    }
}
