/*
 * Describes one stored blob of a mailbox item: mailbox and item data identify it, and the
 * StoreAccessor resolves its volume id, path and VFS file. Item-specific lookups dispatch through
 * ItemData.interpret, with branches for ZimbraItemData and UuidItemData. Size and digest are
 * computed lazily: the first getSize or getDigest call without a digest reads the whole file once
 * and caches both, while setDigest, setSize or the digest constructor argument skip that read.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.Try;

import java.io.InputStream;

import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxData;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.exceptions.ZimbraException;

public abstract class AbstractBlobInfo
{
	protected final MailboxData mMailboxData;
	protected final ItemData mItemData;
	protected final StoreAccessor mAccessor;

	protected String mDigest = null;
	protected long mSize;

	public AbstractBlobInfo(MailboxData mailboxData, ItemData itemData, StoreAccessor accessor)
	{
		// Size 0 and a null digest mark the values as not yet computed.
		this(mailboxData, itemData, 0, null, accessor);
	}

	public AbstractBlobInfo( MailboxData mailboxData, ItemData itemData, long size, String digest, StoreAccessor accessor )
	{
		mMailboxData = mailboxData;
		mItemData = itemData;
		mDigest = digest;
		mSize = size;
		mAccessor = accessor;
	}

	public abstract boolean isDumpster();

	public int getRevision() {
		return mItemData.interpret(new ItemData.InterpreterNoException<Integer>() {
			@Override
			public Integer interpret(ZimbraItemData item) {
				return item.getRevision();
			}

			@Override
			public Integer interpret(UuidItemData item) throws RuntimeException {
				return item.getRevision();
			}
		});
	}

	public String getVolumeId()
	{
		return getStoreId();
	}

	public StoreVolume getVolume() throws ZimbraException
	{
		// The store id string must parse as a short, or NumberFormatException is thrown.
		return StoreVolume.getById(Short.parseShort(getStoreId()));
	}

	public MailboxData getMailboxData() {
		return mMailboxData;
	}

	public ItemData getItemId() {
		return mItemData;
	}

	public Item getMailItem() throws ZimbraException
	{
		try {
			return mItemData.interpret(new ItemData.InterpreterNoException<Item>() {
				@Override
				public Item interpret(ZimbraItemData item) {
					Mailbox mbox = getMailbox();
					if (isDumpster()) {
						// Dumpster items are read from the dumpster, others from the live mailbox;
						// both lookups use an admin context.
						return mbox.getItemByIdFromDumpster(mbox.newZimbraAdminContext(), item.getId(), (byte) -1);
					}
					return mbox.getItemById(mbox.newZimbraAdminContext(), item.getId(), (byte) -1);
				}
			});
		} catch (Exception e) {
			// Any failure, including from interpret, is rethrown as ZimbraException with that
			// cause.
			throw new ZimbraException("Impossible to retrieve mail item", e);
		}
	}

	public int getModContent() {
		return mItemData.getRevision();
	}

	public String getUniqueKey() {
		// Id and revision are joined with a separator, so id 1 revision 23 and id 12 revision 3
		// differ. Example: id "12" and revision 3 give "12-3".
		return new StringBuilder()
				.append(mItemData.getStringId())
				.append('-')
				.append(mItemData.getRevision())
				.toString();
	}

	public boolean isRevision()
	{
		return mItemData.isRevision();
	}

	public String getBlobPath() throws ZimbraException
	{
		return mAccessor.buildPath(mMailboxData, mItemData).toString();
	}

	public boolean blobFileExist() {
		// Any exception while resolving or checking the file counts as missing.
		return Try.of(() -> getFile().exists().syncAndGet()).orElse(false);
	}

	public long getSize() throws ZxError
	{
		// The digest doubles as the cache flag, because size alone has no unset value.
		if( !hasDigest() )
		{
			calculateSizeAndDigest();
		}
		return mSize;
	}

	public void setSize(long size)
	{
		mSize = size;
	}

	public Mailbox getMailbox() throws ZimbraException
	{
		return Mailbox.getById( getMailboxData().getId());
	}

	/**
	 * @return String of hex values with the SHA256 of the blob file
	 */
	public String getDigest() throws ZxError
	{
		if( !hasDigest() )
		{
			calculateSizeAndDigest();
		}
		return mDigest;
	}

	public void setDigest(String digest)
	{
		mDigest = digest;
	}

	public boolean hasDigest()
	{
		return mDigest != null;
	}

	private void calculateSizeAndDigest() throws ZxError
	{
		ZEBlobDigest calcDigest = new ZEBlobDigest();
		String digest = "";
		long size = 0;

		// A missing file yields size 0 and an empty digest, which still count as computed, so
		// later calls don't retry.
		if(blobFileExist()) {
			InputStream blobInputStream = null;
			try {
				File file = getFile();
				blobInputStream = file.openInputStreamWrapper();
				// The value returned by calculate becomes the cached size.
				size = calcDigest.calculate(blobInputStream, file.size().syncAndGet(), mSize);
			} catch (Exception e) {
				// The error names the item, the store id, and the account id, or the mailbox id
				// when the account id is null.
				ZxError newEx =
					new UnableToCalculateSizeAndDigestForItemError(mItemData, getStoreId(), mMailboxData.getAccountId() == null ?
						String.valueOf(getMailboxData().getId()) : getMailboxData().getAccountId());
				newEx.initCause(e);
				throw newEx;
			} finally {
				// The stream is closed even on failure; close errors are swallowed by
				// closeQuietly.
				closeQuietly(blobInputStream);
			}
			digest = calcDigest.getDigestSHA256();
		}

		setSize( size );
		setDigest( digest );
	}

	private static void closeQuietly(AutoCloseable closeable)
	{
		if(closeable != null)
		{
			try
			{
				closeable.close();
			}
			catch (Throwable ignore)
			{
			}
		}
	}



	@Override
	public String toString()
	{
		// Each part falls back to its placeholder when its lookup throws, so one failing part
		// doesn't abort the description; calling this may trigger the digest computation.
		String filePath = "Undefined";
		Long size = 0L;
		String digest = "Unknown";
		try
		{
			filePath = getBlobPath();
		}
		catch ( Exception ignore){}
		try
		{
			size = getSize();
		}
		catch ( Exception ignore){}
		try
		{
			digest = getDigest();
		}
		catch ( Exception ignore){}

		// Zimbra items are labelled by mailbox id, UUID items by account id.
		StringBuilder builder = mItemData.interpret(new ItemData.InterpreterNoException<StringBuilder>() {
			@Override
			public StringBuilder interpret(ZimbraItemData item) {
				return new StringBuilder()
					.append("Mailbox id: ")
					.append(getMailboxData().getId());
			}

			@Override
			public StringBuilder interpret(UuidItemData item) {
				return new StringBuilder()
					.append("Account id: ")
					.append(getMailboxData().getAccountId());
			}
		});

		return builder.append(" - Item id: ")
			.append(mItemData.getStringId())
			.append(" - Revision: ")
			.append(mItemData.getRevision())
			.append(" - Blob path: ")
			.append(filePath)
			.append(" - Size: ")
			.append(size)
			.append(" - Digest: ")
			.append(digest)
			.toString();
	}

	public File getFile() throws Exception {
		return mAccessor.getVfsFile(mMailboxData, mItemData);
	}

	protected String getStoreId()
	{
		return mAccessor.getVolumeId();
	}
}
