/*
 * Carries calls for a work service between processes over Android Binder, turning each interface
 * method into a numbered transaction. A client passes the service's IBinder to Stub.asInterface
 * and gets either the in-process Stub itself or a Proxy that writes the arguments into a Parcel,
 * sends them with transact and reads back a reply. On the service side, Stub.onTransact reads
 * those arguments in the same order, calls the concrete method and writes the result. Proxy and
 * Stub must agree on every transaction code and every read and write order. Default is a
 * do-nothing implementation, and Proxy.sDefaultImpl is a static fallback used when transact
 * returns false.
 */
package org.test.flashtest.serviceback.interfaces;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

/**
 * Each method below maps to one fixed transaction code, shared by the Proxy that sends it and the
 * Stub case that handles it; every one can throw RemoteException when the cross-process call
 * fails.
 */
public interface IUnZipService extends IInterface
{
  void stopService()
    throws RemoteException;

  /**
   * Transaction 13: the int is written before the string, and Stub case 13 reads them back in that
   * order.
   */
  void setPassword(int paramInt, String paramString)
    throws RemoteException;

  /**
   * Transaction 17: the callback travels as its binder, so the service can call back into the
   * registering process.
   */
  void registerCallback(IUnZipCallback paramIUnZipCallback)
    throws RemoteException;

  void unregisterCallback(IUnZipCallback paramIUnZipCallback)
    throws RemoteException;

  boolean hasPendingWork()
    throws RemoteException;

  void cancelAllWorks()
    throws RemoteException;

  /**
   * Transaction 12: the list comes back through Parcel.writeList/readArrayList, so its elements
   * must be types a Parcel can write.
   */
  List getQueuedWorks()
    throws RemoteException;

  /**
   * Transaction 4: sends three strings and an int in the order string, string, int, string, and
   * returns the int the service writes into the reply.
   */
  int addExtractWork(String paramString1, String paramString2, int paramInt, String paramString3)
    throws RemoteException;

  List getAllWorks()
    throws RemoteException;

  /**
   * Transaction 6: sends only the int.
   */
  void clearPassword(int paramInt)
    throws RemoteException;

  /**
   * Transaction 7: sends only the int.
   */
  void removeWork(int paramInt)
    throws RemoteException;

  boolean isWorking()
    throws RemoteException;

  void removeFinishedWorks()
    throws RemoteException;

  boolean isRunning()
    throws RemoteException;

  void removeAllWork()
    throws RemoteException;

  List getCurrentWorks()
    throws RemoteException;

  /**
   * Transaction 5: the nine arguments are written in declaration order, the boolean as int 1 or 0,
   * and the int result is read from the reply.
   */
  int addArchiveWork(String paramString1, String paramString2, List<String> paramList, int paramInt1, String paramString3, String paramString4, int paramInt2, long paramLong, boolean paramBoolean)
    throws RemoteException;

  /**
   * Base class for the service side: a concrete service extends it and implements the interface
   * methods. Binder delivers incoming transactions to onTransact, which decodes them and calls
   * those methods.
   */
  static abstract class Stub extends Binder implements IUnZipService
  {
    public Stub()
    {
      // Registers this object under the descriptor, so queryLocalInterface in the same process
      // returns it and asInterface can skip parceling altogether.
      attachInterface(this, "org.test.flashtest.serviceback.interfaces.IUnZipService");
    }

    /**
     * Turns a raw binder into the interface. A null binder gives null, a binder living in this
     * process gives the Stub itself, and any other gives a new Proxy that marshals every call.
     */
    public static IUnZipService asInterface(IBinder paramIBinder)
    {
      if (paramIBinder == null)
        return null;
      IInterface localIInterface = paramIBinder.queryLocalInterface("org.test.flashtest.serviceback.interfaces.IUnZipService");
      // The instanceof test keeps a local object registered under the same descriptor but of
      // another type from being cast, which would throw ClassCastException.
      if ((localIInterface != null) && ((localIInterface instanceof IUnZipService)))
        return (IUnZipService)localIInterface;
      return new Proxy(paramIBinder);
    }

    /**
     * Returns the shared fallback held in Proxy.sDefaultImpl. While it is null, the fallback
     * branches in Proxy are never taken.
     */
    public static IUnZipService getDefaultImpl()
    {
      return Proxy.sDefaultImpl;
    }

    @Override
    public IBinder asBinder()
    {
      return this;
    }

    /**
     * Dispatches on the transaction code. Every known case first checks the interface token, reads
     * the arguments in the order Proxy wrote them, calls the implementation, then writes the
     * no-exception header followed by any result. Each returns true to mark the transaction
     * handled.
     */
    @Override
    public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
      throws RemoteException
    {
      // 1598968902 is the interface descriptor query transaction
      if (paramInt1 != 1598968902)
        switch (paramInt1)
        {
        default:
          // Codes this interface does not define are passed to Binder's own handling.
          return super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
        case 17:
          // enforceInterface checks the token Proxy wrote with writeInterfaceToken and throws
          // SecurityException if it differs, so a parcel meant for another interface is never
          // decoded as this one.
          paramParcel1.enforceInterface("org.test.flashtest.serviceback.interfaces.IUnZipService");
          // The incoming binder is wrapped back into a callback object before registerCallback
          // sees it.
          registerCallback(IUnZipCallback.Stub.asInterface(paramParcel1.readStrongBinder()));
          // The header written here is what Proxy's readException consumes; without it the caller
          // would misread the reply.
          paramParcel2.writeNoException();
          return true;
        case 16:
          paramParcel1.enforceInterface("org.test.flashtest.serviceback.interfaces.IUnZipService");
          // Same decoding as case 17, so register and unregister receive the callback in the same
          // form.
          unregisterCallback(IUnZipCallback.Stub.asInterface(paramParcel1.readStrongBinder()));
          paramParcel2.writeNoException();
          return true;
        case 15:
          paramParcel1.enforceInterface("org.test.flashtest.serviceback.interfaces.IUnZipService");
          stopService();
          paramParcel2.writeNoException();
          return true;
        case 14:
          paramParcel1.enforceInterface("org.test.flashtest.serviceback.interfaces.IUnZipService");
          cancelAllWorks();
          paramParcel2.writeNoException();
          return true;
        case 13:
          paramParcel1.enforceInterface("org.test.flashtest.serviceback.interfaces.IUnZipService");
          // Argument order int then string must match Proxy.setPassword.
          setPassword(paramParcel1.readInt(), paramParcel1.readString());
          paramParcel2.writeNoException();
          return true;
        case 12:
          paramParcel1.enforceInterface("org.test.flashtest.serviceback.interfaces.IUnZipService");
          // The list goes after the no-exception header, because Proxy reads the header first and
          // the list second.
          List localList5 = getQueuedWorks();
          paramParcel2.writeNoException();
          paramParcel2.writeList(localList5);
          return true;
        case 11:
          paramParcel1.enforceInterface("org.test.flashtest.serviceback.interfaces.IUnZipService");
          List localList4 = getCurrentWorks();
          paramParcel2.writeNoException();
          paramParcel2.writeList(localList4);
          return true;
        case 10:
          paramParcel1.enforceInterface("org.test.flashtest.serviceback.interfaces.IUnZipService");
          List localList3 = getAllWorks();
          paramParcel2.writeNoException();
          paramParcel2.writeList(localList3);
          return true;
        case 9:
          paramParcel1.enforceInterface("org.test.flashtest.serviceback.interfaces.IUnZipService");
          removeAllWork();
          paramParcel2.writeNoException();
          return true;
        case 8:
          paramParcel1.enforceInterface("org.test.flashtest.serviceback.interfaces.IUnZipService");
          removeFinishedWorks();
          paramParcel2.writeNoException();
          return true;
        case 7:
          paramParcel1.enforceInterface("org.test.flashtest.serviceback.interfaces.IUnZipService");
          // The single int read here is the one written by Proxy.removeWork.
          removeWork(paramParcel1.readInt());
          paramParcel2.writeNoException();
          return true;
        case 6:
          paramParcel1.enforceInterface("org.test.flashtest.serviceback.interfaces.IUnZipService");
          // The single int read here is the one written by Proxy.clearPassword.
          clearPassword(paramParcel1.readInt());
          paramParcel2.writeNoException();
          return true;
        case 5:
          paramParcel1.enforceInterface("org.test.flashtest.serviceback.interfaces.IUnZipService");
          // Read order must stay in step with Proxy.addArchiveWork. Moving one read shifts every later
          // value into the wrong parameter.
          String str3 = paramParcel1.readString();
          String str4 = paramParcel1.readString();
          // Element classes in the list are resolved with this class's loader.
          ArrayList localArrayList2 = paramParcel1.readArrayList(getClass().getClassLoader());
          int i3 = paramParcel1.readInt();
          String str5 = paramParcel1.readString();
          String str6 = paramParcel1.readString();
          int i4 = paramParcel1.readInt();
          long l2 = paramParcel1.readLong();
          boolean bool4;
          // The boolean arrives as an int; any non-zero value counts as true, matching the 1 or 0
          // that Proxy.addArchiveWork writes.
          if (paramParcel1.readInt() != 0)
            bool4 = true;
          else
            bool4 = false;
          int i5 = addArchiveWork(str3, str4, localArrayList2, i3, str5, str6, i4, l2, bool4);
          paramParcel2.writeNoException();
          // The int result is written after the header; Proxy.addArchiveWork reads it with
          // readInt.
          paramParcel2.writeInt(i5);
          return true;
        case 4:
          paramParcel1.enforceInterface("org.test.flashtest.serviceback.interfaces.IUnZipService");
          // Reads string, string, int, string in the same order as Proxy.addExtractWork writes
          // them.
          String str1 = paramParcel1.readString();
          String str2 = paramParcel1.readString();
          int i2 = paramParcel1.readInt();
          String str7 = paramParcel1.readString();
          int i6 = addExtractWork(str1, str2, i2, str7);
          paramParcel2.writeNoException();
          // The int returned by addExtractWork goes back to the caller after the header.
          paramParcel2.writeInt(i6);
          return true;
        case 3:
          paramParcel1.enforceInterface("org.test.flashtest.serviceback.interfaces.IUnZipService");
          boolean bool3 = isWorking();
          paramParcel2.writeNoException();
          // Booleans cross as int 1 or 0; Proxy turns any non-zero value back into true.
          paramParcel2.writeInt(bool3 ? 1 : 0);
          return true;
        case 2:
          paramParcel1.enforceInterface("org.test.flashtest.serviceback.interfaces.IUnZipService");
          boolean bool2 = hasPendingWork();
          paramParcel2.writeNoException();
          paramParcel2.writeInt(bool2 ? 1 : 0);
          return true;
        case 1:
          paramParcel1.enforceInterface("org.test.flashtest.serviceback.interfaces.IUnZipService");
          boolean bool1 = isRunning();
          paramParcel2.writeNoException();
          paramParcel2.writeInt(bool1 ? 1 : 0);
          return true;
        }
      // Only the code tested above reaches this point; the reply holds just the descriptor string,
      // with no no-exception header.
      paramParcel2.writeString("org.test.flashtest.serviceback.interfaces.IUnZipService");
      return true;
    }

    /**
     * Client-side implementation used when the service lives in another process. Every method
     * obtains a data parcel and a reply parcel, writes the token and the arguments, and calls
     * transact with flags 0, which waits for the reply. It then reads the exception header and any
     * result, and recycles both parcels in finally.
     */
    private static class Proxy
      implements IUnZipService
    {
      /**
       * Static and shared by every Proxy; a method uses it only when transact returns false and
       * this field is set.
       */
      public static IUnZipService sDefaultImpl;
      /**
       * Remote binder that receives every transaction; asBinder also returns it.
       */
      private IBinder mRemote;

      Proxy(IBinder paramIBinder)
      {
        this.mRemote = paramIBinder;
      }

      @Override
      public void clearPassword(int paramInt)
        throws RemoteException
      {
        // The first parcel carries the request and the second receives the reply; both go back to
        // the pool in finally, so neither may be kept after the method returns.
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
          localParcel1.writeInt(paramInt);
          // The default implementation is consulted only when transact reports false and a default
          // is set; otherwise the reply is read as usual.
          if ((!this.mRemote.transact(6, localParcel1, localParcel2, 0)) && (IUnZipService.Stub.getDefaultImpl() != null))
          {
            IUnZipService.Stub.getDefaultImpl().clearPassword(paramInt);
            return;
          }
          // Rethrows on this thread any exception the Stub wrote into the reply.
          localParcel2.readException();
        }
        finally
        {
          // Runs on the normal path, on the fallback return and when an exception is thrown, so
          // neither parcel leaks.
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public IBinder asBinder()
      {
        // Returns the remote binder, not this object, so the proxy can itself be sent across
        // Binder.
        return this.mRemote;
      }

      @Override
      public void cancelAllWorks()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
          // Code 14 must match the cancelAllWorks case in Stub.onTransact.
          if ((!this.mRemote.transact(14, localParcel1, localParcel2, 0)) && (IUnZipService.Stub.getDefaultImpl() != null))
          {
            IUnZipService.Stub.getDefaultImpl().cancelAllWorks();
            return;
          }
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public void setPassword(int paramInt, String paramString)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
          localParcel1.writeInt(paramInt);
          // Written int first, then string, in the order Stub case 13 reads them.
          localParcel1.writeString(paramString);
          if ((!this.mRemote.transact(13, localParcel1, localParcel2, 0)) && (IUnZipService.Stub.getDefaultImpl() != null))
          {
            IUnZipService.Stub.getDefaultImpl().setPassword(paramInt, paramString);
            return;
          }
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public List getAllWorks()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
          // Code 10 routes to getAllWorks in Stub.onTransact.
          if ((!this.mRemote.transact(10, localParcel1, localParcel2, 0)) && (IUnZipService.Stub.getDefaultImpl() != null))
          {
            List localList2 = IUnZipService.Stub.getDefaultImpl().getAllWorks();
            return localList2;
          }
          localParcel2.readException();
          // The list is read only after readException has consumed the header; element classes
          // load through this class's loader.
          ArrayList localArrayList = localParcel2.readArrayList(getClass().getClassLoader());
          return localArrayList;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public List getQueuedWorks()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
          // Code 12 routes to getQueuedWorks.
          if ((!this.mRemote.transact(12, localParcel1, localParcel2, 0)) && (IUnZipService.Stub.getDefaultImpl() != null))
          {
            List localList2 = IUnZipService.Stub.getDefaultImpl().getQueuedWorks();
            return localList2;
          }
          localParcel2.readException();
          ArrayList localArrayList = localParcel2.readArrayList(getClass().getClassLoader());
          return localArrayList;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public List getCurrentWorks()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
          // Code 11 routes to getCurrentWorks.
          if ((!this.mRemote.transact(11, localParcel1, localParcel2, 0)) && (IUnZipService.Stub.getDefaultImpl() != null))
          {
            List localList2 = IUnZipService.Stub.getDefaultImpl().getCurrentWorks();
            return localList2;
          }
          localParcel2.readException();
          ArrayList localArrayList = localParcel2.readArrayList(getClass().getClassLoader());
          return localArrayList;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public boolean isWorking()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
          if ((!this.mRemote.transact(3, localParcel1, localParcel2, 0)) && (IUnZipService.Stub.getDefaultImpl() != null))
          {
            boolean bool2 = IUnZipService.Stub.getDefaultImpl().isWorking();
            return bool2;
          }
          localParcel2.readException();
          // Stub writes 1 or 0, so any non-zero int is read as true.
          boolean bool1 = localParcel2.readInt() != 0;
          return bool1;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public boolean hasPendingWork()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
          // Code 2 routes to hasPendingWork; the reply carries the boolean as an int.
          if ((!this.mRemote.transact(2, localParcel1, localParcel2, 0)) && (IUnZipService.Stub.getDefaultImpl() != null))
          {
            boolean bool2 = IUnZipService.Stub.getDefaultImpl().hasPendingWork();
            return bool2;
          }
          localParcel2.readException();
          boolean bool1 = localParcel2.readInt() != 0;
          return bool1;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public boolean isRunning()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
          // Code 1 routes to isRunning.
          if ((!this.mRemote.transact(1, localParcel1, localParcel2, 0)) && (IUnZipService.Stub.getDefaultImpl() != null))
          {
            boolean bool2 = IUnZipService.Stub.getDefaultImpl().isRunning();
            return bool2;
          }
          localParcel2.readException();
          boolean bool1 = localParcel2.readInt() != 0;
          return bool1;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public void registerCallback(IUnZipCallback paramIUnZipCallback)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        // Stays null when no callback is given, so a null binder is written and the service
        // receives no callback object.
        IBinder localIBinder = null;
        try
        {
          localParcel1.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
          if (paramIUnZipCallback != null)
            localIBinder = paramIUnZipCallback.asBinder();
          // A strong binder keeps the callback object reachable across processes, so the service
          // can call back into this one.
          localParcel1.writeStrongBinder(localIBinder);
          if ((!this.mRemote.transact(17, localParcel1, localParcel2, 0)) && (IUnZipService.Stub.getDefaultImpl() != null))
          {
            IUnZipService.Stub.getDefaultImpl().registerCallback(paramIUnZipCallback);
            return;
          }
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public void removeWork(int paramInt)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
          localParcel1.writeInt(paramInt);
          // Code 7 routes to removeWork; the int written just above is its only argument.
          if ((!this.mRemote.transact(7, localParcel1, localParcel2, 0)) && (IUnZipService.Stub.getDefaultImpl() != null))
          {
            IUnZipService.Stub.getDefaultImpl().removeWork(paramInt);
            return;
          }
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public void removeFinishedWorks()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
          // Code 8 routes to removeFinishedWorks, which takes no arguments.
          if ((!this.mRemote.transact(8, localParcel1, localParcel2, 0)) && (IUnZipService.Stub.getDefaultImpl() != null))
          {
            IUnZipService.Stub.getDefaultImpl().removeFinishedWorks();
            return;
          }
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public void removeAllWork()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
          // Code 9 routes to removeAllWork.
          if ((!this.mRemote.transact(9, localParcel1, localParcel2, 0)) && (IUnZipService.Stub.getDefaultImpl() != null))
          {
            IUnZipService.Stub.getDefaultImpl().removeAllWork();
            return;
          }
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public int addExtractWork(String paramString1, String paramString2, int paramInt, String paramString3)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
          // These four writes must match the read order in Stub case 4: string, string, int,
          // string.
          localParcel1.writeString(paramString1);
          localParcel1.writeString(paramString2);
          localParcel1.writeInt(paramInt);
          localParcel1.writeString(paramString3);
          if ((!this.mRemote.transact(4, localParcel1, localParcel2, 0)) && (IUnZipService.Stub.getDefaultImpl() != null))
          {
            int j = IUnZipService.Stub.getDefaultImpl().addExtractWork(paramString1, paramString2, paramInt, paramString3);
            return j;
          }
          localParcel2.readException();
          // Reads the int that Stub case 4 writes after the header.
          int i = localParcel2.readInt();
          return i;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public void stopService()
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
          // Code 15 routes to stopService.
          if ((!this.mRemote.transact(15, localParcel1, localParcel2, 0)) && (IUnZipService.Stub.getDefaultImpl() != null))
          {
            IUnZipService.Stub.getDefaultImpl().stopService();
            return;
          }
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public void unregisterCallback(IUnZipCallback paramIUnZipCallback)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        IBinder localIBinder = null;
        try
        {
          localParcel1.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
          // Same null handling as registerCallback, so both send the callback in the same form.
          if (paramIUnZipCallback != null)
            localIBinder = paramIUnZipCallback.asBinder();
          localParcel1.writeStrongBinder(localIBinder);
          // Code 16 routes to unregisterCallback.
          if ((!this.mRemote.transact(16, localParcel1, localParcel2, 0)) && (IUnZipService.Stub.getDefaultImpl() != null))
          {
            IUnZipService.Stub.getDefaultImpl().unregisterCallback(paramIUnZipCallback);
            return;
          }
          localParcel2.readException();
          return;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }

      @Override
      public int addArchiveWork(String paramString1, String paramString2, List<String> paramList, int paramInt1, String paramString3, String paramString4, int paramInt2, long paramLong, boolean paramBoolean)
        throws RemoteException
      {
        Parcel localParcel1 = Parcel.obtain();
        Parcel localParcel2 = Parcel.obtain();
        try
        {
          localParcel1.writeInterfaceToken("org.test.flashtest.serviceback.interfaces.IUnZipService");
          localParcel1.writeString(paramString1);
          localParcel1.writeString(paramString2);
          // The list is written third; Stub case 5 reads it with readArrayList at the same
          // position.
          localParcel1.writeList(paramList);
          localParcel1.writeInt(paramInt1);
          localParcel1.writeString(paramString3);
          localParcel1.writeString(paramString4);
          localParcel1.writeInt(paramInt2);
          localParcel1.writeLong(paramLong);
          int k;
          // The boolean is sent as int 1 or 0 and decoded by the Stub as non-zero means true. For
          // example, true becomes 1 and arrives as true.
          if (paramBoolean)
            k = 1;
          else
            k = 0;
          localParcel1.writeInt(k);
          // Code 5 routes to the addArchiveWork case in Stub.onTransact.
          if ((!this.mRemote.transact(5, localParcel1, localParcel2, 0)) && (IUnZipService.Stub.getDefaultImpl() != null))
          {
            int j = IUnZipService.Stub.getDefaultImpl().addArchiveWork(paramString1, paramString2, paramList, paramInt1, paramString3, paramString4, paramInt2, paramLong, paramBoolean);
            return j;
          }
          localParcel2.readException();
          int i = localParcel2.readInt();
          return i;
        }
        finally
        {
          localParcel2.recycle();
          localParcel1.recycle();
        }
      }
    }
  }

  /**
   * Implementation in which every method does nothing and returns null, false or 0, and asBinder
   * returns null.
   */
  class Default
    implements IUnZipService
  {
    @Override
    public IBinder asBinder()
    {
      // No binder backs this object, so it cannot be sent to another process.
      return null;
    }

    @Override
    public void clearPassword(int paramInt)
    {
    }

    @Override
    public void cancelAllWorks()
    {
    }

    @Override
    public void setPassword(int paramInt, String paramString)
    {
    }

    @Override
    public List getAllWorks()
    {
      // Returns null rather than an empty list, so callers of these list methods must handle null.
      return null;
    }

    @Override
    public List getQueuedWorks()
    {
      return null;
    }

    @Override
    public List getCurrentWorks()
    {
      return null;
    }

    @Override
    public boolean isWorking()
    {
      // Every boolean query here answers false.
      return false;
    }

    @Override
    public boolean hasPendingWork()
    {
      return false;
    }

    @Override
    public boolean isRunning()
    {
      return false;
    }

    @Override
    public void registerCallback(IUnZipCallback paramIUnZipCallback)
    {
    }

    @Override
    public void removeWork(int paramInt)
    {
    }

    @Override
    public void removeFinishedWorks()
    {
    }

    @Override
    public void removeAllWork()
    {
    }

    @Override
    public int addExtractWork(String paramString1, String paramString2, int paramInt, String paramString3)
    {
      // Both add methods return 0 here.
      return 0;
    }

    @Override
    public void stopService()
    {
    }

    @Override
    public void unregisterCallback(IUnZipCallback paramIUnZipCallback)
    {
    }

    @Override
    public int addArchiveWork(String paramString1, String paramString2, List<String> paramList, int paramInt1, String paramString3, String paramString4, int paramInt2, long paramLong, boolean paramBoolean)
    {
      return 0;
    }
  }
}
