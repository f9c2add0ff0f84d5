/*
 * Rebuilds a FavaDiagnosticsEntity from a SafeParcelReader-format parcel: the header check gives
 * where the object ends, fields are read by id up to there, and the three values collected go to
 * the entity constructor.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.server.FavaDiagnosticsEntity;

public final class FavaDiagnosticsEntityCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel source)
	{
		int end = SafeParcelReader.validateObjectHeader(source);
		int firstError = 0;
		String substring = null;
		int usageBytes = 0;
		while (source.dataPosition() < end)
		{
			int header = SafeParcelReader.readHeader(source);
			switch (SafeParcelReader.getFieldId(header))
			{
				case 1:
					firstError = SafeParcelReader.readInt(source, header);
					break;
				case 2:
					substring = SafeParcelReader.createString(source, header);
					break;
				case 3:
					usageBytes = SafeParcelReader.readInt(source, header);
					break;
				// Field ids other than 1 to 3 are skipped by their encoded size, so extra fields
				// are tolerated; fields absent from the parcel stay 0 or null.
				default:
					SafeParcelReader.skipUnknownField(source, header);
					break;
			}
		}
		SafeParcelReader.ensureAtEnd(source, end);
		return new FavaDiagnosticsEntity(firstError, substring, usageBytes);
	}

	@Override
	public final Object[] newArray(int size)
	{
		return new FavaDiagnosticsEntity[size];
	}
}
