[playlist]
NumberOfEntries=2
File1=http://127.0.0.1:8765/stream
Title1=Stand-in Station
Length1=-1
File2=http://127.0.0.1:8765/stream?mirror=2
Title2=Stand-in Station (mirror 2)
Length2=-1
Version=2
