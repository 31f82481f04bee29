package com.cydedex.cssapp.CSDevice;

// Simple float vector
public class CVector {
	
float [] m_data;
int m_size;

/**
 Set data for vector
 @param [in] size buffer size
 @param [in] data buffer
 */
public void SetData( int size, float[] data)
{
	
	for(int i=0;i<size;i++)
	{
		m_data[i]= data[i];
	}
}

}
